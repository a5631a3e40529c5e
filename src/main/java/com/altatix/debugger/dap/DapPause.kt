package com.altatix.debugger.dap

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugLiveFrameResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugVariableResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.debugger.runtime.TargetContext
import com.altatix.jackson.mapElements
import tools.jackson.databind.JsonNode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One DAP stop. Everything the debugger asks about a paused program goes through here: the
 * call stack, the variables in a frame, the contents of a structured value, and evaluating an
 * expression inside a frame.
 *
 * Every id handed to a client — frame, variable reference, writable slot — carries the stop
 * that produced it as a prefix, and references also remember the frame they were read in.
 * Ids from another stop resolve to nothing.
 */
class DapPause(
    val id: String,
    /** The stopped thread. */
    val threadId: Long,
    val thread: String,
    val reason: String,
    /** Adapter-supplied reason text. */
    val message: String?,
    private val runId: String,
    private val connection: DapConnection,
    private val context: TargetContext,
    private val capabilities: JsonNode,
) {
    /** Counter for the reference/slot ids handed out from this stop. */
    private val issued = AtomicInteger()

    /** Reference id -> the DAP reference and the frame its value was read in. */
    private val refs = ConcurrentHashMap<String, Pair<Long, Long?>>()

    /** A DAP reference's children, fetched once per stop. */
    private val contents = ConcurrentHashMap<Long, List<JsonNode>>()

    /** Slot id -> how to write the position's value, captured when it was first read. */
    private val setters = ConcurrentHashMap<String, Slot>()

    /** The stop's call stack, fetched from the debugger the first time it is asked for. */
    @Volatile
    private var frames: List<Frame>? = null

    /** The debugger's own frame id (for `scopes` and `evaluate` requests) plus what the UI shows.*/
    class Frame(
        val dapId: Long,
        val name: String,
        val file: String?,
        val line: Int,
        val source: String?,
    )

    /** Where to write a position's value, in the debugger's own coordinates.*/
    private class Slot(
        val container: Long,
        val name: String,
        val evaluateName: String?,
        val frame: Long?,
    )

    /**
     * The first call fetches the stack and keeps the result, even an empty one, for the rest of
     * the stop. Two first calls at the same time may each fetch, and the last assignment is kept.
     */
    fun frames(): List<Frame> = frames ?: load().also { frames = it }

    private fun load(): List<Frame> = try {
        val reply = connection.request(
            "stackTrace",
            mapOf(
                "threadId" to threadId,
                "startFrame" to 0,
                "levels" to MAX_FRAMES,
            ),
        )
        reply["stackFrames"]?.mapElements {
            val path = it["source"]?.get("path")?.asString()
            val file = path?.let(context::relative)
            Frame(
                dapId = it["id"]?.asLong() ?: 0L,
                name = it["name"]?.asString() ?: "",
                file = file,
                line = it["line"]?.asInt() ?: 0,
                source = if (file == null) path ?: it["source"]?.get("name")?.asString() else null,
            )
        } ?: emptyList()
    } catch (e: DapFailure) {
        // The empty list returned here is cached by frames(), so this stop never asks for its
        // stack again.
        System.err.println("Debugger: could not read the frames of a stop in run $runId: ${e.message}")
        emptyList()
    }

    /** This stop as a client response. */
    fun response(): DebugPauseResponse = DebugPauseResponse(
        pauseId = id,
        runId = runId,
        reason = "",
        threadId = threadId,
        thread = thread,
        kind = reason,
        message = message,
        frames = frames().mapIndexed { index, frame ->
            DebugLiveFrameResponse(
                id = id + SEP + "f" + index,
                name = frame.name,
                file = frame.file,
                line = frame.line,
                source = frame.source,
            )
        },
    )

    /** Resolve a client frame id, rejecting ids aimed at another stop. */
    fun frame(frameId: String): Frame? {
        // Client frame ids have the form "<stop id>~f<index>", so a stop "p1" names its top frame
        // "p1~f0". Ids with another prefix give null.
        val rest = frameId.takeIf { it.startsWith(id + SEP + "f") } ?: return null
        // A non-numeric or out-of-range index gives null rather than an error.
        return frames().getOrNull(rest.substringAfterLast(SEP + "f").toIntOrNull() ?: return null)
    }

    /**
     * Variables the frame makes visible. The first non-expensive scope is the frame's own
     * locals, shown as variables; every other scope only as an entry to expand.
     */
    fun variables(frameId: String): DebugVariablesResponse? {
        val frame = frame(frameId) ?: return null
        val scopes = try {
            connection.request("scopes", mapOf("frameId" to frame.dapId))["scopes"]?.mapElements { it } ?: emptyList()
        } catch (e: DapFailure) {
            System.err.println("Debugger: could not read a frame's scopes in run $runId: ${e.message}")
            // A failed scopes request gives an empty list, unlike an unknown frame id, which gives
            // null.
            return DebugVariablesResponse(emptyList(), 0)
        }
        // A scope with no "expensive" field counts as cheap.
        val locals = scopes.firstOrNull { it["expensive"]?.asBoolean() != true }
        val locallyVisible = locals?.let { scope ->
            val reference = scope["variablesReference"]?.asLong() ?: 0
            read(reference).map { variable(it, reference, frame.dapId) }
        } ?: emptyList()
        // This compares by identity, so only the chosen locals node is dropped, even if another
        // scope has the same content.
        val entries = scopes.filter { it !== locals }.map { scope ->
            val reference = scope["variablesReference"]?.asLong() ?: 0
            DebugVariableResponse(
                name = scope["name"]?.asString() ?: "",
                type = "scope",
                value = "",
                ref = if (reference > 0) keep(reference, frame.dapId) else null,
            )
        }
        return (locallyVisible + entries).let { DebugVariablesResponse(it, it.size) }
    }

    /** One window of a structured value's children. */
    fun children(ref: String, start: Int, count: Int): DebugVariablesResponse? {
        // Refs only hold ids issued by this stop, so a reference from another stop gives null.
        val (reference, frame) = refs[ref] ?: return null
        val all = read(reference)
        // For 12 children with start=10 and count=5, this returns rows 10 and 11 with total 12 and
        // offset 10. A start past the end returns no rows.
        return DebugVariablesResponse(
            variables = all.drop(start).take(count).map { variable(it, reference, frame) },
            total = all.size,
            offset = start,
        )
    }

    private fun read(reference: Long): List<JsonNode> {
        // A reference of 0 or below has no children, so it is neither fetched nor cached.
        if (reference <= 0) return emptyList()
        contents[reference]?.let { return it }
        val read = try {
            connection.request("variables", mapOf("variablesReference" to reference))["variables"]
                ?.mapElements { it } ?: emptyList()
        } catch (e: DapFailure) {
            System.err.println("Debugger: could not read a value's contents in run $runId: ${e.message}")
            emptyList()
        }
        // A failed read is cached as empty too, and is not retried until a write clears the cache.
        contents[reference] = read
        return read
    }

    /**
     * Evaluate an expression in the given frame. A debugger failure comes back as the
     * response's error; an id that names no frame of this stop gives null.
     */
    fun evaluate(frameId: String, expression: String): DebugEvaluationResponse? {
        val frame = frame(frameId) ?: return null
        return try {
            val reply = connection.request(
                "evaluate",
                mapOf("expression" to expression, "frameId" to frame.dapId, "context" to "watch"),
            )
            DebugEvaluationResponse(
                value = value(expression, reply["result"]?.asString() ?: "", reply, keepFrame = frame.dapId, slot = null),
            )
        } catch (e: DapFailure) {
            DebugEvaluationResponse(error = e.message)
        }
    }

    /**
     * Overwrite a position's value and answer with what it reads back as. Debuggers write a
     * value either in place (`setVariable`) or through an evaluating assignment
     * (`setExpression`); the capability decides which.
     */
    fun set(setter: String, expression: String): DebugEvaluationResponse? {
        val slot = setters[setter] ?: return null
        return try {
            // When the debugger supports both requests, setVariable is used.
            val reply = if (capabilities["supportsSetVariable"]?.asBoolean() == true) {
                connection.request(
                    "setVariable",
                    mapOf("variablesReference" to slot.container, "name" to slot.name, "value" to expression),
                )
            } else if (capabilities["supportsSetExpression"]?.asBoolean() == true && slot.evaluateName != null) {
                connection.request(
                    "setExpression",
                    mapOf(
                        "expression" to slot.evaluateName,
                        "value" to expression,
                        "frameId" to (slot.frame ?: frames().firstOrNull()?.dapId),
                    ),
                )
            } else {
                // This returns before the cache is cleared, because nothing was written.
                return DebugEvaluationResponse(error = "This debugger cannot change a variable's value.")
            }
            // Cached contents may no longer match what the program holds.
            contents.clear()
            DebugEvaluationResponse(
                value = value(
                    name = slot.name,
                    value = reply["value"]?.asString() ?: "",
                    node = reply,
                    keepFrame = slot.frame,
                    slot = slot,
                ).copy(setter = setter),
            )
        } catch (e: DapFailure) {
            DebugEvaluationResponse(error = e.message)
        }
    }

    /** One variable row, remembering where its slot lives so it can be written later. */
    private fun variable(node: JsonNode, container: Long, frame: Long?): DebugVariableResponse {
        val name = node["name"]?.asString() ?: ""
        val slot = Slot(
            container = container,
            name = name,
            evaluateName = node["evaluateName"]?.asString(),
            frame = frame,
        )
        // Every read issues fresh slot and reference ids, even for cached contents. The maps grow
        // for as long as the stop lives.
        return value(name, node["value"]?.asString() ?: "", node, frame, slot)
    }

    /** One value as the panel shows it, registering its slot and reference ids. */
    private fun value(
        name: String,
        value: String,
        node: JsonNode,
        keepFrame: Long?,
        slot: Slot?,
    ): DebugVariableResponse {
        val reference = node["variablesReference"]?.asLong() ?: 0
        val setter = slot?.let {
            // Setter ids and reference ids share one counter, so every id is unique within the
            // stop, for example "p1~s7" and "p1~r8".
            val key = id + SEP + "s" + issued.incrementAndGet()
            setters[key] = it
            key
        }
        return DebugVariableResponse(
            name = name,
            type = node["type"]?.asString() ?: "",
            value = value,
            ref = if (reference > 0) keep(reference, keepFrame) else null,
            size = node["indexedVariables"]?.asInt()?.takeIf { it > 0 },
            setter = setter,
        )
    }

    private fun keep(reference: Long, frame: Long?): String {
        val ref = id + SEP + "r" + issued.incrementAndGet()
        refs[ref] = reference to frame
        return ref
    }

    companion object {
        /** Joins the stop id to what it names, so a stale id names no frame of a newer stop. */
        const val SEP = "~"

        /** Most frames read from a stop's call stack. */
        const val MAX_FRAMES = 200
    }
}
