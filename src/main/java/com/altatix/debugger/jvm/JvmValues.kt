/*
 * Renders values read from a debugged JVM through JDI as short readable strings, bounded by
 * DebugLimits for string length, element count and field count. The public write sends each value
 * through a private recursive write that dispatches on its kind. Objects are tried in a fixed
 * order: boxed wrapper, enum, Optional or big number, known collection, known map, and finally a
 * listing of the object's instance fields. Container internals are read straight from private
 * fields by name, so an unrecognised layout falls back to the field listing. Nesting is cut off at
 * MAX_LEVEL, where containers show only their type and size.
 */
package com.altatix.debugger.jvm

import com.altatix.debugger.DebugLimits
import com.sun.jdi.ArrayReference
import com.sun.jdi.ArrayType
import com.sun.jdi.BooleanValue
import com.sun.jdi.ByteValue
import com.sun.jdi.CharValue
import com.sun.jdi.ClassType
import com.sun.jdi.DoubleValue
import com.sun.jdi.FloatValue
import com.sun.jdi.IntegerValue
import com.sun.jdi.LongValue
import com.sun.jdi.ObjectReference
import com.sun.jdi.PrimitiveValue
import com.sun.jdi.ShortValue
import com.sun.jdi.StringReference
import com.sun.jdi.Type
import com.sun.jdi.Value
import java.math.BigDecimal
import java.math.BigInteger

class JvmValues(private val limits: DebugLimits) {
    /**
     * Any exception raised while reading the target VM turns the whole result into UNAVAILABLE, so
     * one unreadable value yields a placeholder instead of failing the caller.
     */
    fun write(value: Value?): String = try {
        write(value, 0)
    } catch (e: Exception) {
        UNAVAILABLE
    }

    /**
     * A null type prints as "null", and a nested name such as java.util.Map$Entry becomes
     * Map.Entry.
     */
    fun typeName(type: Type?): String = simple(type?.name() ?: "null")

    /**
     * Branch order matters: StringReference and ArrayReference are also ObjectReference, and
     * CharValue is also PrimitiveValue, so each must be matched before its broader type.
     */
    private fun write(value: Value?, level: Int): String = when (value) {
        null -> "null"
        is StringReference -> quote(value.value())
        is CharValue -> "'${value.value()}'"
        is PrimitiveValue -> primitive(value)
        is ArrayReference -> array(value, level)
        is ObjectReference -> objectValue(value, level)
        else -> value.toString()
    }

    /**
     * Characters never reach here because write quotes them first.
     */
    private fun primitive(value: PrimitiveValue): String = when (value) {
        is BooleanValue -> value.value().toString()
        is IntegerValue -> value.value().toString()
        is LongValue -> value.value().toString()
        is DoubleValue -> value.value().toString()
        is FloatValue -> value.value().toString()
        is ShortValue -> value.value().toString()
        is ByteValue -> value.value().toString()
        else -> value.toString()
    }

    internal fun quote(text: String): String {
        // Truncation happens before escaping, so the limit counts raw characters; with stringChars
        // 5, "hello world" gives "hello" followed by (+6 more characters).
        val shown = text.take(limits.stringChars)
        val escaped = shown.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
        val more = text.length - shown.length
        return if (more > 0) "\"$escaped\" (+$more more characters)" else "\"$escaped\""
    }

    private fun array(array: ArrayReference, level: Int): String {
        val length = array.length()
        // The component name is shortened, so java.lang.String[] shows as String[n]; a type that
        // is not an ArrayType shows "?".
        val component = (array.type() as? ArrayType)?.componentTypeName()?.let(::simple) ?: "?"
        // At the depth cap only the header is shown, for example int[10].
        if (level >= MAX_LEVEL) return "$component[$length]"
        return "$component[$length] ${list(elements(length) { start, count -> array.getValues(start, count) }, length, level)}"
    }

    private fun objectValue(value: ObjectReference, level: Int): String {
        val type = value.referenceType()
        val name = type.name()
        // Wrappers are unwrapped and written at the same level, so an Integer holding 5 prints as
        // 5 rather than as its fields.
        BOXED[name]?.let { return write(field(value, it), level) }
        // An enum prints its constant name from the name field, or its simple class name if that
        // field cannot be read.
        if (isEnum(type)) return (field(value, "name") as? StringReference)?.value() ?: simple(name)
        // An Optional whose value field is null prints as Optional.empty; a big number whose
        // fields are missing falls back to the field listing.
        when (name) {
            "java.util.Optional" -> return field(value, "value")?.let { "Optional[${write(it, level + 1)}]" } ?: "Optional.empty"
            "java.math.BigInteger" -> return bigInteger(value)?.toString() ?: fields(value, level)
            "java.math.BigDecimal" -> return bigDecimal(value) ?: fields(value, level)
        }
        // The size is the container's real count, which may exceed the values read; for example,
        // ArrayList(3).
        collection(value, name)?.let { (size, values) ->
            val label = "${simple(name).substringBefore('$').ifEmpty { simple(name) }}($size)"
            return if (level >= MAX_LEVEL) label else "$label ${list(values, size, level)}"
        }
        map(value, name)?.let { (size, entries) ->
            val label = "${simple(name)}($size)"
            if (level >= MAX_LEVEL) return label
            val shown = entries.joinToString(", ") { (key, mapped) ->
                "${write(key, level + 1)}=${write(mapped, level + 1)}"
            }
            val more = size - entries.size
            // With size 5 and three entries read, this gives HashMap(5) {a=1, b=2, c=3, +2 more};
            // with no entries it gives {+5 more} without a leading comma.
            return "$label {$shown${if (more > 0) "${if (shown.isEmpty()) "" else ", "}+$more more" else ""}}"
        }
        return if (level >= MAX_LEVEL) "${simple(name)}{…}" else fields(value, level)
    }

    private fun fields(value: ObjectReference, level: Int): String {
        // allFields includes inherited fields, and static and synthetic ones are dropped;
        // getValues then reads the kept fields in one call.
        val fields = value.referenceType().allFields().filterNot { it.isStatic || it.isSynthetic }
        val shown = fields.take(limits.fields)
        val values = value.getValues(shown)
        val parts = shown.map { "${it.name()}=${write(values[it], level + 1)}" } +
            listOfNotNull(if (fields.size > shown.size) "+${fields.size - shown.size} more fields" else null)
        return "${simple(value.referenceType().name())}(${parts.joinToString(", ")})"
    }

    private fun list(values: List<Value?>, size: Int, level: Int): String {
        // With size 10 and three values read, the result is [1, 2, 3, +7 more].
        val parts = values.map { write(it, level + 1) } +
            listOfNotNull(if (size > values.size) "+${size - values.size} more" else null)
        return "[${parts.joinToString(", ")}]"
    }

    private fun elements(length: Int, read: (Int, Int) -> List<Value?>): List<Value?> =
        if (length == 0) emptyList() else read(0, minOf(length, limits.elements))

    /**
     * Returns the real size paired with at most limits.elements values, or null when the class is
     * not listed here or a needed field is missing.
     */
    private fun collection(value: ObjectReference, name: String): Pair<Int, List<Value?>>? = when (name) {
        "kotlin.collections.EmptyList", "kotlin.collections.EmptySet", "java.util.Collections\$EmptyList", "java.util.Collections\$EmptySet" -> 0 to emptyList()
        "java.util.Arrays\$ArrayList" -> (field(value, "a") as? ArrayReference)?.let { array -> array.length() to elements(array.length()) { start, count -> array.getValues(start, count) } }
        "java.util.ArrayList", "java.util.Vector" -> {
            // The backing array is usually longer than the list, so the size comes from the count
            // field, and elements reads only that many slots.
            val size = int(value, if (name == "java.util.Vector") "elementCount" else "size")
            (field(value, "elementData") as? ArrayReference)?.let { data -> size to elements(size) { start, count -> data.getValues(start, count) } }
        }
        "java.util.Collections\$SingletonList", "java.util.Collections\$SingletonSet" -> 1 to listOf(field(value, "element"))
        "java.util.HashSet", "java.util.LinkedHashSet" -> {
            // A hash set is shown through its backing map, keeping only the keys and the map's
            // size.
            val map = field(value, "map") as? ObjectReference ?: return null
            val entries = map(map, map.referenceType().name()) ?: return null
            entries.first to entries.second.map { it.first }
        }
        "java.util.ImmutableCollections\$List12", "java.util.ImmutableCollections\$Set12" -> {
            val first = field(value, "e0")
            // A second slot holding a bare java.lang.Object counts as empty.
            val second = field(value, "e1").takeUnless { it is ObjectReference && it.referenceType().name() == "java.lang.Object" }
            val values = listOfNotNull(first, second)
            values.size to values
        }
        "java.util.ImmutableCollections\$ListN", "java.util.ImmutableCollections\$SetN" -> {
            val array = field(value, "elements") as? ArrayReference ?: return null
            // Null slots are skipped, so the size is the count of filled slots, and only the first
            // limits.elements of them are kept.
            val values = array.values.filterNotNull()
            values.size to values.take(limits.elements)
        }
        "java.util.Collections\$UnmodifiableCollection", "java.util.Collections\$UnmodifiableList", "java.util.Collections\$UnmodifiableRandomAccessList", "java.util.Collections\$UnmodifiableSet" -> {
            val inner = field(value, "c") as? ObjectReference ?: return null
            // Unmodifiable wrappers are unwrapped by recursing on the wrapped collection's own
            // class name.
            collection(inner, inner.referenceType().name())
        }
        else -> null
    }

    private fun map(value: ObjectReference, name: String): Pair<Int, List<Pair<Value?, Value?>>>? = when (name) {
        "kotlin.collections.EmptyMap", "java.util.Collections\$EmptyMap" -> 0 to emptyList()
        "java.util.ImmutableCollections\$Map1" -> 1 to listOf(field(value, "k0") to field(value, "v0"))
        "java.util.ImmutableCollections\$MapN" -> {
            val table = field(value, "table") as? ArrayReference ?: return null
            // The table alternates key and value, and empty slots have a null key; for example,
            // [k1, v1, null, null, k2, v2] yields two pairs.
            val pairs = table.values.chunked(2).filter { it[0] != null }
            pairs.size to pairs.take(limits.elements).map { it[0] to it[1] }
        }
        "java.util.Collections\$UnmodifiableMap" -> {
            val inner = field(value, "m") as? ObjectReference ?: return null
            map(inner, inner.referenceType().name())
        }
        "java.util.HashMap", "java.util.concurrent.ConcurrentHashMap" -> {
            val entries = mutableListOf<Pair<Value?, Value?>>()
            val table = field(value, "table") as? ArrayReference
            // ConcurrentHashMap's size is read from baseCount as a long truncated to Int, or 0
            // when that field cannot be read as a long.
            val size = if (name == "java.util.HashMap") int(value, "size") else (field(value, "baseCount") as? LongValue)?.value()?.toInt() ?: 0
            var index = 0
            // Buckets are visited in table order and each bucket's next chain is followed, with
            // both loops stopping once limits.elements entries are collected.
            while (table != null && index < table.length() && entries.size < limits.elements) {
                var entry = table.getValue(index++) as? ObjectReference
                while (entry != null && entries.size < limits.elements) {
                    // ConcurrentHashMap nodes keep their value in a field named val rather than
                    // value.
                    entries.add(field(entry, "key") to field(entry, if (name == "java.util.HashMap") "value" else "val"))
                    entry = field(entry, "next") as? ObjectReference
                }
            }
            size to entries
        }
        "java.util.LinkedHashMap" -> {
            val entries = mutableListOf<Pair<Value?, Value?>>()
            // Following head and the after links yields entries in the map's linked order.
            var entry = field(value, "head") as? ObjectReference
            while (entry != null && entries.size < limits.elements) {
                entries.add(field(entry, "key") to field(entry, "value"))
                entry = field(entry, "after") as? ObjectReference
            }
            int(value, "size") to entries
        }
        "java.util.TreeMap" -> {
            val entries = mutableListOf<Pair<Value?, Value?>>()
            // An in-order walk of the red-black tree yields entries in ascending key order.
            inOrder(field(value, "root") as? ObjectReference, entries)
            int(value, "size") to entries
        }
        else -> null
    }

    private fun inOrder(node: ObjectReference?, entries: MutableList<Pair<Value?, Value?>>) {
        // Recursion stops once the limit is reached, and the size check before adding prevents
        // overshooting it after the left subtree returns.
        if (node == null || entries.size >= limits.elements) return
        inOrder(field(node, "left") as? ObjectReference, entries)
        if (entries.size < limits.elements) entries.add(field(node, "key") to field(node, "value"))
        inOrder(field(node, "right") as? ObjectReference, entries)
    }

    private fun bigInteger(value: ObjectReference): BigInteger? {
        // mag holds the magnitude as 32-bit words with the most significant first, and the sign is
        // kept separately.
        val signum = int(value, "signum")
        val magnitude = field(value, "mag") as? ArrayReference ?: return null
        var result = BigInteger.ZERO
        magnitude.values.forEach { word ->
            result = result.shiftLeft(32).or(BigInteger.valueOf((word as IntegerValue).value().toLong() and 0xffff_ffffL))
        }
        return if (signum < 0) result.negate() else result
    }

    private fun bigDecimal(value: ObjectReference): String? {
        val scale = int(value, "scale")
        val compact = field(value, "intCompact") as? LongValue ?: return null
        // Long.MIN_VALUE in intCompact means the unscaled value lives in intVal; otherwise
        // intCompact 12345 with scale 2 gives 123.45, and toPlainString never uses exponent
        // notation.
        if (compact.value() != Long.MIN_VALUE) return BigDecimal.valueOf(compact.value(), scale).toPlainString()
        return (field(value, "intVal") as? ObjectReference)?.let(::bigInteger)?.let { BigDecimal(it, scale).toPlainString() }
    }

    private fun isEnum(type: Type): Boolean {
        // Walks the superclass chain; interface and array types are not ClassType, so they return
        // false at once.
        var current = type as? ClassType
        while (current != null) {
            if (current.name() == "java.lang.Enum") return true
            current = current.superclass()
        }
        return false
    }

    private fun field(value: ObjectReference, name: String): Value? =
        value.referenceType().fieldByName(name)?.let { value.getValue(it) }

    /**
     * Returns 0 when the field is absent or not an int.
     */
    private fun int(value: ObjectReference, name: String): Int = (field(value, name) as? IntegerValue)?.value() ?: 0

    /**
     * java.util.HashMap$Node becomes HashMap.Node.
     */
    private fun simple(name: String): String = name.substringAfterLast('.').replace('$', '.')

    private companion object {
        const val UNAVAILABLE = "‹unavailable›"
        // The top value is level 0, so contents are expanded for levels 0 and 1, and values at
        // level 2 show only a summary.
        const val MAX_LEVEL = 2
        // Maps each wrapper class name to the field that holds its primitive value.
        val BOXED = mapOf(
            "java.lang.Integer" to "value",
            "java.lang.Long" to "value",
            "java.lang.Short" to "value",
            "java.lang.Byte" to "value",
            "java.lang.Double" to "value",
            "java.lang.Float" to "value",
            "java.lang.Boolean" to "value",
            "java.lang.Character" to "value",
            "java.util.concurrent.atomic.AtomicInteger" to "value",
            "java.util.concurrent.atomic.AtomicLong" to "value",
        )
    }
}
