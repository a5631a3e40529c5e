/*
 * Answers a debugger client's questions about one paused Node run through cdp calls such as
 * Runtime.getProperties and Debugger.evaluateOnCallFrame. response() turns the captured call
 * frames into frame ids built from the pause id, SEP, "f" and the index. variables, evaluate and
 * frame() take those ids back. Object ids and settable bindings handed out are stored under opaque
 * keys numbered from one shared counter, so children and set can find them later. Property lists
 * read are cached in contents until a set changes a value.
 */
package com.altatix.debugger.node

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugLiveFrameResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugVariableResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.jackson.mapElements
import tools.jackson.databind.JsonNode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One running of the target, held where it paused. Tracks what was handed out,
 * so `children` finds a thing again and `evaluate` runs in the context of a frame.
 */
internal class NodePause(
    val id: String,
    val reason: String,
    val message: String?,
    private val runId: String,
    private val callFrames: List<JsonNode>,
    private val cdp: Cdp,
    private val scripts: Map<String, NodeScript>,
    private val urls: Map<String, String>,
) {
    /**
     * Shared by keep and variable, so no ref key and setter key in this pause get the same number;
     * the pause id prefix keeps keys of different pauses apart.
     */
    private val issued = AtomicInteger()

    /**
     * Ref key to V8 object id; each visit to the same object issues a new key, and entries are
     * never removed.
     */
    private val refs = ConcurrentHashMap<String, String>()
    /**
     * Object id to its name/value pairs; a null value means the property had no "value" field,
     * shown as "(getter)".
     */
    private val contents = ConcurrentHashMap<String, List<Pair<String, JsonNode?>>>()
    /**
     * Setter key to the place set writes to.
     */
    private val setters = ConcurrentHashMap<String, Slot>()

    /**
     * Tells set which protocol route to take: Scope goes through Debugger.setVariableValue,
     * Property through a function run on the object.
     */
    private sealed interface Slot {
        // Where a binding lives: the frame it is in, the scope number it is
        // found at, and its name, to set it back with.
        data class Scope(val frame: String, val scope: Int, val name: String) : Slot

        // Where a property lives: the object it belongs to, and its name.
        data class Property(val objectId: String, val name: String) : Slot
    }

    /**
     * One frame per call frame in V8 order, top first; pause "p1" with three frames gives ids
     * "p1~f0" to "p1~f2".
     */
    fun response(): DebugPauseResponse = DebugPauseResponse(
        id, runId, "", THREAD_ID, "main", reason, message,
        frames = callFrames.mapIndexed { index, frame ->
            val location = frame.get("location")
            // An unknown scriptId leaves script null, so the frame falls back to the raw location.
            val script = location?.get("scriptId")?.asString()?.let(scripts::get)
            val mapped = script?.original(
                location?.get("lineNumber")?.asInt() ?: 0,
                location?.get("columnNumber")?.asInt() ?: 0
            )
            val (file, line, via) = mapped ?: Triple(null, (location?.get("lineNumber")?.asInt() ?: 0) + 1, location?.get("scriptId")?.asString()?.let(urls::get))
            // Frames with no function name, such as top-level code, show "(anonymous)".
            val function = frame.get("functionName")?.asString().orEmpty().ifEmpty { "(anonymous)" }
            DebugLiveFrameResponse("$id${SEP}f$index", function, file, line, via)
        }
    )

    /** The running file the paused program stopped in, or null when it stopped in a library. */
    fun topFile(): String? {
        // Only the top frame counts; with no frames there is no file.
        val location = callFrames.firstOrNull()?.get("location") ?: return null
        val script = location.get("scriptId")?.asString()?.let(scripts::get)
        val file = script?.original(
            location.get("lineNumber")?.asInt() ?: 0,
            location.get("columnNumber")?.asInt() ?: 0
        )?.first
        // Any path with a node_modules segment gives null, e.g. "app/node_modules/lib/a.js", while
        // "app/src/a.js" is returned.
        return file?.takeIf { !"$it/".contains("node_modules/") && !it.startsWith("node_modules") }
    }

    private fun frame(frameId: String): JsonNode? {
        if (!frameId.startsWith("$id${SEP}f")) return null
        // substringAfterLast takes the suffix after the last "~f", so "p1~f2" gives index 2; a
        // non-number or out-of-range index gives null.
        return callFrames.getOrNull(frameId.substringAfterLast("${SEP}f").toIntOrNull() ?: return null)
    }

    /**
     * Locals become flat entries with setters, wider scopes one expandable group each opened
     * through children; "this" follows the locals and groups come last.
     */
    fun variables(frameId: String): DebugVariablesResponse? {
        val frame = frame(frameId) ?: return null
        val frameRef = frame.get("callFrameId")?.asString().orEmpty()
        val vars = mutableListOf<DebugVariableResponse>()
        val groups = mutableListOf<DebugVariableResponse>()

        // The index is the position in scopeChain, which Debugger.setVariableValue takes as
        // scopeNumber, so a skipped scope still uses up its number.
        frame.get("scopeChain")?.mapElements { it }.orEmpty().forEachIndexed { number, scope ->
            val type = scope.get("type")?.asString().orEmpty()
            // A scope without an object id is skipped without ending the loop.
            val objectId = scope.get("object")?.get("objectId")?.asString() ?: return@forEachIndexed
            when (type) {
                "local", "block", "catch" -> read(objectId).forEach { (name, value) ->
                    vars += variable(name, value, Slot.Scope(frameRef, number, name))
                }
                "global", "module", "script", "closure" -> {
                    // A closure named "outer" is labelled "Closure (outer)"; a blank or missing
                    // name gives "Closure".
                    val label = when (type) {
                        "module" -> "Module"
                        "script" -> "Script"
                        "closure" -> scope.get("name")?.asString()?.ifBlank { null }?.let { "Closure ($it)" } ?: "Closure"
                        else -> "Global"
                    }
                    groups += DebugVariableResponse(label, "scope", "", ref = keep(objectId))
                }
            }
        }
        // "this" is left out when undefined or the global object, and gets no setter.
        frame.get("this")?.takeIf { it.get("type")?.asString() != "undefined" && it.get("className")?.asString() != "global" }
            ?.let { vars.add(variable("this", it, null)) }

        return DebugVariablesResponse(vars + groups, vars.size + groups.size)
    }

    /**
     * Pages through a ref's properties: with 25 of them, start 20 and count 10 return items 20 to
     * 24 and a total of 25.
     */
    fun children(ref: String, start: Int, count: Int): DebugVariablesResponse? {
        val objectId = refs[ref] ?: return null
        val all = read(objectId)
        val page = all.drop(start).take(count).map { (name, value) ->
            variable(name, value, value?.let { Slot.Property(objectId, name) })
        }
        return DebugVariablesResponse(page, all.size, start)
    }

    /**
     * Caches per object id; a failed read is stored as an empty list too, until contents is
     * cleared or that entry removed.
     */
    private fun read(objectId: String): List<Pair<String, JsonNode?>> = contents.getOrPut(objectId) {
        try {
            val result = cdp.call(
                "Runtime.getProperties",
                mapOf("objectId" to objectId, "ownProperties" to true, "generatePreview" to false)
            )
            // Prototype links are dropped, and internal properties follow the own ones.
            val own = result.get("result")?.mapElements { it }.orEmpty()
                .filter { it.get("name")?.asString() != "__proto__" }
                .map { it.get("name")?.asString().orEmpty() to it.get("value") }
            val inside = result.get("internalProperties")?.mapElements { it }.orEmpty()
                .filter { it.get("name")?.asString() != "[[Prototype]]" }
                .map { it.get("name")?.asString().orEmpty() to it.get("value") }
            own + inside
        } catch (thrown: CdpFailure) {
            System.err.println("Debugger: could not read a value's properties in run $runId: ${thrown.message}")
            emptyList()
        }
    }

    /**
     * The expression text itself becomes the result's name, and the result gets no setter.
     */
    fun evaluate(frameId: String, expression: String): DebugEvaluationResponse? {
        val frame = frame(frameId) ?: return null
        return try {
            DebugEvaluationResponse(variable(expression, evaluated(frame, expression), null))
        } catch (thrown: CdpFailure) {
            DebugEvaluationResponse(error = thrown.message)
        }
    }

    /** Run an expression in a frame, and hand back what it produced. */
    private fun evaluated(frame: JsonNode, expression: String): JsonNode {
        // silent is set, and a thrown exception comes back in exceptionDetails.
        val result = cdp.call(
            "Debugger.evaluateOnCallFrame",
            mapOf("callFrameId" to frame.get("callFrameId")?.asString(), "expression" to expression, "objectGroup" to GROUP, "silent" to true)
        )
        // A multi-line stack keeps only its first line, e.g. "ReferenceError: x is not defined";
        // failing that the text field, then a fixed message.
        result.get("exceptionDetails")?.let { details ->
            val message = details.get("exception")?.get("description")?.asString()
                ?.lineSequence()?.firstOrNull() ?: details.get("text")?.asString() ?: "It threw."
            throw CdpFailure(message)
        }
        return result.get("result") ?: throw CdpFailure("V8 gave no value.")
    }

    fun set(setter: String, expression: String): DebugEvaluationResponse? {
        val slot = setters[setter] ?: return null
        return try {
            when (slot) {
                is Slot.Scope -> {
                    // The frame is looked up by its stored callFrameId, not by position.
                    val frame = callFrames.find { it.get("callFrameId")?.asString() == slot.frame }
                        ?: return DebugEvaluationResponse(error = "That frame is gone.")
                    // The expression is run in that frame first, so newValue is a V8 value rather
                    // than the raw text.
                    val value = evaluated(frame, expression)
                    cdp.call(
                        "Debugger.setVariableValue",
                        mapOf("scopeNumber" to slot.scope, "variableName" to slot.name, "newValue" to NodeValues.argument(value), "callFrameId" to slot.frame)
                    )
                    // Values already read may have changed; drop them all.
                    contents.clear()
                    // variable registers a fresh setter key, but the copy puts back the one the
                    // client used, so that key stays valid.
                    DebugEvaluationResponse(variable(slot.name, value, slot).copy(setter = setter))
                }
                // Assigns through a function run on the owning object.
                is Slot.Property -> {
                    // Property expressions are always evaluated in the top frame.
                    val frame = callFrames.firstOrNull() ?: return DebugEvaluationResponse(error = "That frame is gone.")
                    val value = evaluated(frame, expression)
                    // The name and the value are passed as arguments, so neither is pasted into
                    // the function's source.
                    val result = cdp.call(
                        "Runtime.callFunctionOn",
                        mapOf(
                            "objectId" to slot.objectId,
                            "functionDeclaration" to "function(name, value) { this[name] = value; }",
                            "arguments" to listOf(mapOf("value" to slot.name), NodeValues.argument(value)),
                            "silent" to true
                        )
                    )
                    // A throw during assignment turns into an error answer, not a CdpFailure.
                    result.get("exceptionDetails")?.let { details ->
                        val message = details.get("exception")?.get("description")?.asString()
                            ?.lineSequence()?.firstOrNull() ?: "It could not be set."
                        return DebugEvaluationResponse(error = message)
                    }
                    // Only the changed object's cached properties are dropped.
                    contents.remove(slot.objectId)
                    DebugEvaluationResponse(variable(slot.name, value, slot).copy(setter = setter))
                }
            }
        } catch (thrown: CdpFailure) {
            DebugEvaluationResponse(error = thrown.message)
        }
    }

    private fun variable(name: String, value: JsonNode?, slot: Slot?): DebugVariableResponse =
        DebugVariableResponse(
            name = name,
            type = NodeValues.type(value),
            // A getter has no value to show until it has been run.
            value = if (value == null) "(getter)" else NodeValues.text(value),
            ref = if (NodeValues.opens(value)) keep(value!!.get("objectId").asString()) else null,
            size = NodeValues.size(value),
            setter = slot?.let {
                // Keys look like "p1~s7": pause id, SEP, "s", counter.
                val key = "$id${SEP}s${issued.incrementAndGet()}"
                setters[key] = it
                key
            }
        )

    private fun keep(objectId: String): String {
        // Keys look like "p1~r3", numbered from the same counter as setter keys.
        val ref = "$id${SEP}r${issued.incrementAndGet()}"
        refs[ref] = objectId
        return ref
    }

    companion object {
        const val THREAD_ID = 1L
        /**
         * Passed as objectGroup on every evaluation in this class.
         */
        const val GROUP = "wtfcode"
        const val SEP = "~"
    }
}
