/*
 * Turns V8's JSON description of a value into what the debugger shows and sends back. type picks a
 * display type, text writes the value, opens and size say whether and how far the value expands,
 * and argument rebuilds a call argument from it.
 */
package com.altatix.debugger.node

import com.altatix.debugger.DebugLimits
import com.altatix.debugger.jvm.JvmValues
import tools.jackson.databind.JsonNode

/**
 * Reads V8's `Runtime.RemoteObject`: what a value is called, how it is written, whether it opens,
 * and how it is handed back to V8.
 */
internal object NodeValues {
    /** Strings are quoted as on the JVM, with the default limits, which an object cannot be given. */
    private val jvm = JvmValues(DebugLimits())

    /** The subtypes that hold a count of elements. */
    private val SIZED = setOf("array", "typedarray", "map", "set", "weakmap", "weakset", "arraybuffer")

    /** V8 writes the count at the end of the description: "Array(3)", "Map(2)". */
    private val COUNT = Regex("""\((\d+)\)$""")

    /** The type to show; "" for a property whose getter has not run, which has no value yet. */
    fun type(value: JsonNode?): String {
        if (value == null) return ""
        val type = value.get("type")?.asString().orEmpty()
        val subtype = value.get("subtype")?.asString()
        return when {
            // V8 describes null as an object of subtype null, so it is caught before the class
            // name is looked at.
            type == "object" && subtype == "null" -> "null"
            // "Object", "Array", "Map": the class says more than "object".
            type == "object" || type == "function" -> value.get("className")?.asString() ?: subtype ?: type
            else -> type
        }
    }

    fun text(value: JsonNode): String {
        // NaN, -0, Infinity and bigints such as 12n have no JSON form, and come written already.
        value.get("unserializableValue")?.asString()?.let { return it }
        val type = value.get("type")?.asString().orEmpty()
        return when {
            type == "undefined" -> "undefined"
            // Strings go through the JVM quoting; a missing value is quoted as an empty string.
            type == "string" -> jvm.quote(value.get("value")?.asString().orEmpty())
            (type == "number" || type == "boolean") && value.has("value") -> value.get("value").toString()
            type == "object" && value.get("subtype")?.asString() == "null" -> "null"
            else -> value.get("description")?.asString() ?: value.get("className")?.asString() ?: type
        }
    }

    /** True when the value has children to list; it then has an `objectId` to list them by. */
    fun opens(value: JsonNode?): Boolean =
        value != null && value.has("objectId") &&
            value.get("type")?.asString() == "object" && value.get("subtype")?.asString() != "null"

    /** The number of elements of an array, map or set; null for any other value. */
    fun size(value: JsonNode?): Int? {
        // Only the sized subtypes are read: a description of "Map(2)" gives 2, "Array(3)" gives 3,
        // and a description without a trailing count gives null.
        if (value == null || value.get("subtype")?.asString() !in SIZED) return null
        return COUNT.find(value.get("description")?.asString().orEmpty())?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * The value as a `Runtime.CallArgument`, to hand it back to V8: by its object when it has one,
     * since an object cannot be copied by value.
     */
    fun argument(value: JsonNode): Map<String, Any?> = when {
        // An objectId is preferred even when a value is also present, so V8 receives the live
        // object.
        value.has("objectId") -> mapOf("objectId" to value.get("objectId").asString())
        value.has("unserializableValue") -> mapOf("unserializableValue" to value.get("unserializableValue").asString())
        // An argument with nothing in it is undefined.
        value.get("type")?.asString() == "undefined" -> emptyMap()
        else -> mapOf("value" to value.get("value"))
    }
}
