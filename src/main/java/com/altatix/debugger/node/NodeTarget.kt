package com.altatix.debugger.node

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.DebuggerException
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction
import com.altatix.debugger.runtime.DebugTarget
import com.altatix.debugger.runtime.TargetContext
import com.altatix.jackson.mapElements
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * A live Node program, debugged over the DevTools protocol of its inspector.
 */
internal class NodeTarget(
    private val cdp: Cdp,
    private val context: TargetContext,
) : DebugTarget {

    override val id: String = UUID.randomUUID().toString().take(ID_LENGTH)

    /** The breakpoints that are wanted, whether they are set or not. */
    private val wanted = AtomicReference<Map<String, Breakpoint>>(emptyMap())

    /** The loaded scripts, by script id. */
    private val scripts = ConcurrentHashMap<String, NodeScript>()

    /** Every loaded script's URL, by script id: V8 leaves a frame's own `url` empty. */
    private val urls = ConcurrentHashMap<String, String>()

    /** The breakpoint ids Node made, by the key of the wanted breakpoint. */
    private val placed = ConcurrentHashMap<String, MutableSet<String>>()

    private val muted = AtomicBoolean(false)
    private val breaks = AtomicReference(ExceptionBreaks.NONE)

    /** So that nothing is set and unset in the same moment by more than one hand. */
    private val placing = ReentrantLock()

    private val closed = AtomicBoolean(false)
    private val pause = AtomicReference<NodePause?>(null)
    private val pauses = AtomicLong()

    /** What the next pause was asked for, a step or a pause; null when nothing was asked. */
    private val expected = AtomicReference<String?>(null)

    /** Where runTo() asked to go, until the program next stops. */
    private val runningTo = AtomicReference<Map<String, Any?>?>(null)

    init {
        cdp.onEvent = { method, params -> event(method, params) }
    }

    override suspend fun run() { try {
        runInterruptible(Dispatchers.IO) {
            cdp.call("Debugger.enable")
            cdp.call(
                "Debugger.setBreakpointsActive",
                mapOf("active" to !muted.get()),
            )
            exceptionsNow()
            // Asks Node to tell when the program has finished and waits for the debugger to leave.
            runCatching {
                cdp.call("NodeRuntime.notifyWhenWaitingForDisconnect", mapOf("enabled" to true))
            }
            // A program waiting for the debugger is let go on.
            runCatching { cdp.call("Runtime.runIfWaitingForDebugger") }
            // Blocks until the connection ends; runInterruptible lets cancelling the coroutine
            // interrupt this wait.
            cdp.ended.get()
        }
    } catch (failure: CdpFailure) {
        // After close() a failing call is expected, so it is not printed.
        if (!closed.get()) {
            System.err.println("Debugger: Node's inspector in run ${context.runId}: ${failure.message}")
        }
    } catch (ended: ExecutionException) {
        // The connection ended with a failure; it is not reported.
    } finally {
        // Whatever ended the run, the pause is dropped, the listener told and the connection
        // closed.
        pause.set(null)
        context.listener.pausedChanged()
        cdp.close()
    } }

    /** Handles what the inspector tells of its own accord, rather than in answer to a call. */
    private fun event(method: String, params: JsonNode) {
        when (method) {
            // The program has finished and waits for the debugger to disconnect.
            "NodeRuntime.waitingForDisconnect" -> cdp.close()
            "Debugger.scriptParsed" -> parsed(params)
            "Debugger.paused" -> paused(params)
            "Debugger.resumed" -> if (pause.getAndSet(null) != null) context.listener.pausedChanged()
            // A breakpoint was bound to a location after it was set.
            "Debugger.breakpointResolved" -> context.listener.verifiedChanged()
            else -> {}
        }
    }

    private fun parsed(params: JsonNode) {
        val scriptId = params["scriptId"]?.asString() ?: return
        val url = params["url"]?.asString().orEmpty()
        urls[scriptId] = url
        val script = NodeScript.of(
            scriptId,
            url,
            params["sourceMapURL"]?.asString().orEmpty(),
            context,
        )
        // A script with no path is not kept at all.
        if (script.path == null) return
        scripts[scriptId] = script
        // Kept for frames and runTo(), but a script with neither file nor map can take no
        // breakpoint.
        if (script.file == null && script.map == null) return
        placing.withLock {
            var verified = false
            for (breakpoint in wanted.get().values) {
                if (breakpoint.enabled && script.holds(breakpoint.file)) {
                    // place() is called first so it runs for every breakpoint; written the other
                    // way round, the || would skip placing once one had succeeded.
                    verified = place(script, breakpoint) || verified
                }
            }
            if (verified) context.listener.verifiedChanged()
        }
    }

    /** Whether the breakpoint could be set in the script. */
    private fun place(script: NodeScript, breakpoint: Breakpoint): Boolean {
        val (line, column) = script.position(breakpoint.file, breakpoint.line) ?: return false
        val params = mutableMapOf<String, Any>(
            "location" to mapOf("scriptId" to script.id, "lineNumber" to line, "columnNumber" to column),
        )
        breakpoint.condition?.takeIf { it.isNotBlank() }?.let { params["condition"] = it }
        return try {
            val made = cdp.call("Debugger.setBreakpoint", params)["breakpointId"]?.asString()
                ?: return false
            placed.computeIfAbsent(breakpoint.key) { ConcurrentHashMap.newKeySet() }.add(made)
            true
        } catch (rejection: CdpFailure) {
            // As in run(), a refusal after close() is not printed.
            if (!closed.get()) {
                System.err.println("Debugger: Node took no breakpoint at ${breakpoint.key}: ${rejection.message}")
            }
            false
        }
    }

    private fun remove(key: String) {
        placed.remove(key)?.forEach { made ->
            runCatching { cdp.call("Debugger.removeBreakpoint", mapOf("breakpointId" to made)) }
        }
    }

    private fun paused(params: JsonNode) {
        val hit = params["hitBreakpoints"]?.let { it.mapElements { stop -> stop.asString() } }
            ?: emptyList()
        val said = params["reason"]?.asString()
        // The expectation is cleared here, so it labels just one pause and a later breakpoint stop
        // is not taken for a step.
        val asked = expected.getAndSet(null)
        // V8 forgets a run to a location at any stop, so it is taken here, and asked again if
        // this stop is passed over.
        val going = runningTo.getAndSet(null)
        // An exception is reported as one whatever else was hit; otherwise a hit breakpoint,
        // then what was asked for.
        val exception = said == "exception" || said == "promiseRejection"
        val data = params["data"]
        // For example, a step that lands on a breakpoint is reported as BREAKPOINT, and an
        // exception thrown during a step as EXCEPTION.
        val reason = when {
            exception -> EXCEPTION
            hit.isNotEmpty() -> BREAKPOINT
            else -> asked ?: BREAKPOINT
        }
        val made = NodePause(
            id = "${id}$SEP${pauses.incrementAndGet()}",
            reason = reason,
            message = if (exception) {
                // The first line of the description, the message without its stack; failing that,
                // the raw value as JSON text.
                data?.get("description")?.asString()?.lines()?.firstOrNull()
                    ?: data?.get("value")?.toString()
            } else {
                null
            },
            runId = context.runId,
            callFrames = params["callFrames"]?.let { it.mapElements { frame -> frame } }.orEmpty(),
            cdp = cdp,
            scripts = scripts,
            urls = urls,
        )
        if (exception) {
            val uncaught = data?.get("uncaught")?.asBoolean() ?: false
            // A caught exception thrown outside the program's own files is passed over.
            if (!uncaught && made.topFile() == null) {
                // As if it had not stopped: a step goes on as one, and a run to a line goes on.
                expected.set(asked.takeIf { it == STEP })
                runningTo.set(going)
                runCatching { if (going == null) cdp.call("Debugger.resume") else cdp.call("Debugger.continueToLocation", going) }
                return
            }
        }
        pause.set(made)
        context.listener.pausedChanged()
    }

    override fun pauses(): List<DebugPauseResponse> = listOfNotNull(pause.get()?.response())

    override fun conditionErrors(): Map<String, String> = emptyMap()

    override fun breakpoints(breakpoints: Collection<Breakpoint>) {
        if (closed.get()) return
        val desired = breakpoints.associateBy { it.key }
        // The same lock as in parsed(), so a script parsed during this update is placed against
        // either the old or the new set, never half of each.
        placing.withLock {
            val current = wanted.getAndSet(desired)
            for ((key, was) in current) {
                val now = desired[key]
                // A breakpoint kept under its key stays placed only while enabled with the same
                // condition; otherwise its Node ids are removed, and the loop below sets it again
                // if it is still enabled.
                val same = now != null && now.enabled && now.condition == was.condition
                if (!same) remove(key)
            }
            for (breakpoint in desired.values) {
                if (!breakpoint.enabled) continue
                // Breakpoints that already hold Node ids are skipped, so an unchanged one is not
                // set twice.
                if (placed[breakpoint.key].orEmpty().isNotEmpty()) continue
                for (script in scripts.values) {
                    if (script.holds(breakpoint.file)) place(script, breakpoint)
                }
            }
        }
        context.listener.verifiedChanged()
    }

    override fun verified(): Set<String> = placed.filterValues { it.isNotEmpty() }.keys

    override fun mute(muted: Boolean) {
        // Stored even when closed, and run() reads it, so a mute set before the run takes effect.
        this.muted.set(muted)
        // Nothing is sent to a closed program.
        if (closed.get()) return
        runCatching {
            cdp.call("Debugger.setBreakpointsActive", mapOf("active" to !muted))
        }
        runCatching { exceptionsNow() }
    }

    override fun exceptions(breaks: ExceptionBreaks) {
        this.breaks.set(breaks)
        if (closed.get()) return
        runCatching { exceptionsNow() }
    }

    /**
     * Tells Node on which exceptions to pause. A Node that refuses "caught" is asked for "all".
     */
    private fun exceptionsNow() {
        // While muted, no exceptions pause either; the stored breaks come back on unmute, since
        // mute() calls this again.
        val now = if (muted.get()) ExceptionBreaks.NONE else breaks.get()
        val state = when {
            now.caught && now.uncaught -> "all"
            now.caught -> "caught"
            now.uncaught -> "uncaught"
            else -> "none"
        }
        try {
            cdp.call("Debugger.setPauseOnExceptions", mapOf("state" to state))
        } catch (refused: CdpFailure) {
            // Only a refused "caught" is retried as "all"; any other refusal is thrown on, which
            // in run() ends the run through its CdpFailure catch, while mute() and exceptions()
            // swallow it.
            if (state != "caught") throw refused
            cdp.call("Debugger.setPauseOnExceptions", mapOf("state" to "all"))
        }
    }

    override fun control(pauseId: String, action: StepAction): Boolean {
        val current = pause.get()?.takeIf { it.id == pauseId } ?: return false
        val method = when (action) {
            StepAction.OVER -> "Debugger.stepOver"
            StepAction.INTO -> "Debugger.stepInto"
            StepAction.OUT -> "Debugger.stepOut"
            StepAction.RESUME -> "Debugger.resume"
        }
        // RESUME expects nothing, so the next stop is labelled by what Node reports.
        expected.set(if (action == StepAction.RESUME) null else STEP)
        go(current, method, emptyMap())
        return true
    }

    /** Lets the program go on with [method], and drops the pause it leaves. */
    private fun go(current: NodePause, method: String, params: Map<String, Any?>) {
        // The objects held for looking at the pause are released.
        runCatching { cdp.call("Runtime.releaseObjectGroup", mapOf("objectGroup" to NodePause.GROUP)) }
        try {
            cdp.call(method, params)
        } catch (refused: CdpFailure) {
            // The expectation is cleared, so a later unrelated pause is not labelled a step.
            expected.set(null)
            runningTo.set(null)
            throw DebuggerException(409, "The program could not go on: ${refused.message}")
        }
        // Cleared only if this pause is still the one held; a Debugger.resumed event may have
        // cleared it already, or a new pause replaced it, and neither should be dropped or
        // reported twice.
        if (pause.compareAndSet(current, null)) context.listener.pausedChanged()
    }

    override fun runTo(pauseId: String, file: String, line: Int): Boolean {
        val current = pause.get()?.takeIf { it.id == pauseId } ?: return false
        // The first loaded script that maps the line wins.
        val location = scripts.values.firstNotNullOfOrNull { script ->
            script.position(file, line)?.let { (at, column) ->
                mapOf("scriptId" to script.id, "lineNumber" to at, "columnNumber" to column)
            }
        } ?: throw DebuggerException(400, "No code of line $line of $file is loaded in the program yet.")
        expected.set(STEP)
        val going = mapOf("location" to location, "targetCallFrames" to "any")
        runningTo.set(going)
        go(current, "Debugger.continueToLocation", going)
        return true
    }

    override fun pauseAll() {
        // Does nothing while a pause is already held.
        if (pause.get() != null) return
        expected.set(PAUSE)
        try {
            cdp.call("Debugger.pause")
        } catch (refused: CdpFailure) {
            // As in go(), a refused pause leaves no expectation behind.
            expected.set(null)
            throw DebuggerException(409, "The program could not be paused: ${refused.message}")
        }
    }

    override suspend fun step(recordingId: String, action: StepAction): DebugRecordingResponse? = null

    override fun resumeAll() {
        pause.get()?.let { control(it.id, StepAction.RESUME) }
    }

    /** The pause in hand, if the id belongs to it. */
    private fun owner(id: String): NodePause? = pause.get()?.takeIf { id.startsWith("${it.id}$SEP") }

    override fun variables(frameId: String) = owner(frameId)?.variables(frameId)

    override fun children(ref: String, start: Int, count: Int) =
        owner(ref)?.children(ref, start, count)

    override fun evaluate(frameId: String, expression: String) =
        owner(frameId)?.evaluate(frameId, expression)

    override fun setValue(setter: String, expression: String) =
        owner(setter)?.set(setter, expression)

    override fun close() {
        // Only the first close does anything.
        if (!closed.compareAndSet(false, true)) return
        pause.set(null)
        context.listener.pausedChanged()
        // A failure or missing answer is ignored; the connection is closed anyway.
        runCatching { cdp.call("Debugger.disable", timeoutMs = DISABLE_MS) }
        cdp.close()
    }

    private companion object {
        const val SEP = "~"
        const val ID_LENGTH = 8

        /** How long close waits for Debugger.disable to be answered. */
        const val DISABLE_MS = 3_000L

        const val BREAKPOINT = "breakpoint"
        const val STEP = "step"
        const val PAUSE = "pause"
        const val EXCEPTION = "exception"
    }
}
