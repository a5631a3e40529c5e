package com.altatix.debugger.jvm

import com.altatix.client.response.DebugFrameResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugStopResponse
import com.altatix.client.response.DebugValueResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.DebugLimits
import com.altatix.debugger.DebuggerException
import com.altatix.debugger.StepAction
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.ClassType
import com.sun.jdi.Location
import com.sun.jdi.Method
import com.sun.jdi.ObjectReference
import com.sun.jdi.ReferenceType
import com.sun.jdi.StackFrame
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.event.ExceptionEvent
import com.sun.jdi.event.MethodExitEvent
import com.sun.jdi.event.StepEvent
import com.sun.jdi.request.EventRequest
import com.sun.jdi.request.EventRequestManager
import com.sun.jdi.request.ExceptionRequest
import com.sun.jdi.request.MethodExitRequest
import com.sun.jdi.request.StepRequest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The recording of a single call on one thread, from the line the breakpoint stopped on
 * until the call returns.
 *
 * Driven by the debuggee's events: line step requests walk through frames that have a
 * source file, method exits record return values, and exception events record the line an
 * exception is thrown at. A held walk waits on each line for [hand] to step it on.
 */
class JvmWalk(
    val id: String,
    val thread: ThreadReference,
    private val breakpoint: Breakpoint,
    private val tools: JvmTools,
    private val ended: (JvmWalk) -> Unit,
) {
    private val requests: EventRequestManager = tools.vm.eventRequestManager()
    private val limits: DebugLimits = tools.context.limits

    private val startedAt: Long = tools.context.clock()

    private val stops = mutableListOf<DebugStopResponse>()
    private var base = 0
    @Volatile private var step: StepRequest? = null
    @Volatile private var steppedOut = false
    private var lastCount = 0
    private val threadName: String = thread.name()
    private var exception: ExceptionRequest? = null
    private val exits = mutableMapOf<String, MethodExitRequest>()

    // Keyed by the thread's frame count at the recorded line.
    private val entered = mutableMapOf<Int, Method>()
    private val lastValues = mutableMapOf<Int, Map<String, String>>()
    private val lastLine = mutableMapOf<Int, Int>()
    private val symbolIds = mutableMapOf<String, String?>()

    @Volatile private var state = if (breakpoint.hold) HELD else RECORDING
    @Volatile private var note: String? = null
    @Volatile private var current: DebugRecordingResponse? = null
    private val pending = AtomicReference<CompletableDeferred<DebugRecordingResponse>?>(null)

    val held: Boolean
        get() = state == HELD

    /** Watch the thread's exceptions, record the breakpoint line, then start stepping unless held. */
    fun begin(location: Location): Boolean {
        // base is the frame count at the breakpoint; depths are measured from it.
        base = thread.frameCount()
        lastCount = base

        // A null type with both flags true reports every exception, caught or uncaught, on this
        // thread.
        exception = requests.createExceptionRequest(null, true, true).also { request ->
            request.addThreadFilter(thread)
            // Only the debuggee thread is suspended, so other threads keep running.
            request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
            request.enable()
        }

        record(location, LINE)
        if (state == HELD) {
            publish()
            return false
        }
        return request(next(0))
    }

    fun stepped(event: StepEvent): Boolean {
        // Events from a step request that has since been replaced are ignored. The walk returns
        // true on every path except the held ones, where it returns false and leaves the thread
        // for hand to move on.
        if (event.request() != step) return true
        clearStep()

        val location = event.location()
        if (state == HELD) {
            record(location, LINE)
            publish()
            // Completes the hand-off waiting for this line.
            pending.getAndSet(null)?.complete(current!!)
            return false
        }
        val count = thread.frameCount()
        val returned = count < lastCount
        lastCount = count
        // The frame count fell below the breakpoint's, so the call has returned.
        if (count < base) return finish(null)

        val method = location.method()
        // Steps into again so the walk passes through to the real code.
        if (passesThrough(method)) return request(StepRequest.STEP_INTO)
        if (!isAccessor(method) && tools.sources.file(location) != null) {
            // Only the frames above base, plus the base frame itself, are read. For example, base
            // 5 and count 7 give 3 frames; minOf keeps the length within the stack.
            val frames = thread.frames(0, minOf(count, count - base + 1))
            val depth = depth(frames, count)
            // Deeper than allowed: step out back toward the recorded frames.
            if (depth > limits.depth) {
                return request(StepRequest.STEP_OUT)
            }
            // After a return or a step out, the caller lands on the line it was last recorded on.
            // It is stepped past so the same line isn't recorded twice.
            if ((steppedOut || returned) && lastLine[count] == location.lineNumber()) {
                return request(next(depth))
            }
            record(location, LINE)
            if (stops.size >= limits.stops) {
                return finish(
                    "The walk stopped after ${limits.stops} stops and let the program go on; the rest of this call was not recorded."
                )
            }
            return request(next(depth))
        }

        // Landed in an accessor or in code without a source file: step out to the caller.
        return request(StepRequest.STEP_OUT)
    }

    fun exited(event: MethodExitEvent) {
        val count = thread.frameCount()
        // The exit request covers every method of the type, so only the exit of the method entered
        // at this frame count is recorded. Nested or unrelated exits are dropped.
        if (count < base || entered[count] != event.method()) return
        entered.remove(count)

        // The return value is read only for non-void methods, and only when the VM can report
        // return values. Otherwise it stays null.
        val returned = if (event.method().returnTypeName() == "void" || !tools.vm.canGetMethodReturnValues()) {
            null
        } else {
            tools.values.write(event.returnValue())
        }
        record(event.location(), RETURN, returned = returned)
    }

    fun threw(event: ExceptionEvent) {
        val location = event.location()
        if (tools.sources.file(location) == null) return
        val count = thread.frameCount()
        // Exceptions below the breakpoint frame are ignored unless the walk is held.
        if (count < base && state != HELD) return
        record(location, EXCEPTION, thrown = thrown(event.exception()))
    }

    /**
     * Hand control to the paused walk: into, over or out steps the thread on to its next
     * line, and `resume` lets go of the walk.
     *
     * Resolves with the recording once the handed thread pauses again; a hand-off that
     * stalls past `handStepMs` resolves with the recording as it stands. A hand-off while
     * another is still pending is rejected.
     */
    suspend fun hand(action: StepAction): DebugRecordingResponse {
        val deferred = CompletableDeferred<DebugRecordingResponse>()
        // Only one hand-off may be pending at a time, and only while held; it is claimed in the
        // same step as it is checked, so two at once cannot both pass.
        if (state != HELD || !pending.compareAndSet(null, deferred)) {
            throw DebuggerException(409, "That recording is not paused on a line now.")
        }
        if (action == StepAction.RESUME) {
            release()
            return current!!
        }
        clearStep()
        val depth = when (action) {
            StepAction.INTO -> StepRequest.STEP_INTO
            StepAction.OUT -> StepRequest.STEP_OUT
            else -> StepRequest.STEP_OVER
        }
        request(depth)
        thread.resume()
        // After a timeout, pending stays set until the next step event or release completes it, so
        // hand calls before then get a 409.
        return withTimeoutOrNull(limits.handStepMs) { deferred.await() } ?: current!!
    }

    /** End the walk: finish a recording in progress, or release a held one. */
    fun stop() {
        if (state == RECORDING) {
            finish("The program ended, or was let go of, before this call returned.")
        } else {
            release()
        }
    }

    /** Let the held thread go; what it runs from here on is not recorded. */
    fun release() {
        // Only a held walk is released here; a recording walk ends through finish.
        if (state != HELD) return
        cleanup()
        state = RELEASED
        publish()
        // Resolve a hand-off still waiting for its stop.
        pending.getAndSet(null)?.complete(current!!)
        ended(this)
        try {
            thread.resume()
        } catch (_: Exception) {
            // The thread may already be gone.
        }
    }

    private fun finish(why: String?): Boolean {
        cleanup()
        // An earlier note is kept when finishing without a reason.
        note = why ?: note
        state = RECORDED
        publish()
        ended(this)
        return true
    }

    private fun cleanup() {
        try {
            clearStep()
            exception?.let { requests.deleteEventRequest(it) }
            for (exit in exits.values) requests.deleteEventRequest(exit)
        } catch (_: Exception) {
            // The target may already be ending the session.
        }
        exits.clear()
    }

    private fun clearStep() {
        step?.let { requests.deleteEventRequest(it) }
        step = null
    }

    /** Replace the step request with a line step of the given depth. */
    private fun request(depth: Int): Boolean {
        clearStep()
        step = requests.createStepRequest(
            thread, StepRequest.STEP_LINE, depth,
        ).also { request ->
            for (exclude in EXCLUDED) request.addClassExclusionFilter(exclude)
            request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
            request.enable()
        }
        // Lets the next stop know it arrived by stepping out.
        steppedOut = depth == StepRequest.STEP_OUT
        return true
    }

    /**
     * At the depth limit, calls are stepped over rather than entered.
     */
    private fun next(depth: Int): Int = if (depth < limits.depth) {
        StepRequest.STEP_INTO
    } else {
        StepRequest.STEP_OVER
    }

    private fun depth(frames: List<StackFrame>, count: Int): Int {
        val depth = count - base
        if (depth <= 0) return depth
        // Depth counts only frames that have a source file. For example, base 5 and count 8, with
        // one of the top 3 frames lacking a source, give depth 2. Zero or negative depths are
        // returned unchanged.
        return frames.take(depth).count { tools.sources.file(it.location()) != null }
    }

    private fun record(location: Location, kind: String, returned: String? = null, thrown: String? = null) {
        val count = thread.frameCount()
        // Reads one frame below base as well, so the breakpoint's caller shows in the stack. For
        // example, base 5 and count 5 give 2 frames. maxOf keeps the length from going negative.
        val frames = thread.frames(0, minOf(count, maxOf(0, count - base) + 2))
        val line = location.lineNumber()
        val file = tools.sources.file(location)
        // Entries for frames deeper than this one belong to calls that have returned. They are
        // dropped so a new call at the same depth starts with fresh values.
        lastValues.keys.removeAll { it > count }
        lastLine.keys.removeAll { it > count }
        val values = values(frames.first(), count)
        if (kind == LINE) {
            lastLine[count] = line
            enter(location.method(), count)
        }
        stops += DebugStopResponse(
            index = stops.size,
            file = file,
            line = line,
            function = function(location.method()),
            symbolId = file?.let { symbolIds.getOrPut("$it:$line") { tools.context.symbols.symbolAt(it, line) } },
            depth = depth(frames, count),
            kind = kind,
            values = values,
            returned = returned,
            thrown = thrown,
            stack = frames.map { frame ->
                val here = frame.location()
                DebugFrameResponse(function(here.method()), tools.sources.file(here), here.lineNumber())
            },
            thread = threadName,
            elapsedMs = tools.context.clock() - startedAt,
        )
    }

    /** Note the method at this frame count and watch its type's exits, one request per type. */
    private fun enter(method: Method, count: Int) {
        entered[count] = method
        // One exit request per declaring type name; later methods of the same type reuse it.
        exits.getOrPut(method.declaringType().name()) {
            requests.createMethodExitRequest().also { request ->
                request.addThreadFilter(thread)
                request.addClassFilter(method.declaringType())
                request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                request.enable()
            }
        }
    }

    private fun values(frame: StackFrame, count: Int): List<DebugValueResponse> {
        val variables = try {
            frame.visibleVariables().filterNot { it.name().startsWith("\$i\$") }
        } catch (_: AbsentInformationException) {
            // Only the first note is kept.
            note = note ?: "This code was compiled without its variables' names, so only `this` is shown. Compile with -g to see them."
            emptyList()
        }
        val read = frame.getValues(variables)
        val named = variables.map { variable ->
            Triple(variable.name(), variable.typeName().substringAfterLast('.'), tools.values.write(read[variable]))
        }
        val self = listOfNotNull(
            frame.thisObject()?.let { Triple("this", tools.values.typeName(it.referenceType()), tools.values.write(it)) },
        )
        val all = named + self
        val before = lastValues[count]
        // Nothing is marked as changed on the first recording at a frame count.
        lastValues[count] = all.associate { it.first to it.third }
        return all.map { (name, type, value) ->
            DebugValueResponse(name, type, value, changed = before != null && before[name] != value)
        }
    }

    private fun thrown(exception: ObjectReference): String {
        val type = tools.values.typeName(exception.referenceType())
        val message = try {
            var owner: ReferenceType = exception.referenceType()
            var field = owner.fieldByName("detailMessage")
            // Walks up the superclasses until a detailMessage field is found. If reading it fails,
            // only the type is reported.
            while (field == null && owner is ClassType && owner.superclass() != null) {
                owner = owner.superclass()
                field = owner.fieldByName("detailMessage")
            }
            (field?.let { exception.getValue(it) } as? StringReference)?.value()
        } catch (_: Exception) {
            null
        }
        return if (message == null) type else "$type: $message"
    }

    private fun publish() {
        current = DebugRecordingResponse(
            id = id,
            runId = tools.context.runId,
            file = breakpoint.file,
            line = breakpoint.line,
            function = stops.firstOrNull()?.function.orEmpty(),
            symbolId = stops.firstOrNull()?.symbolId,
            thread = threadName,
            state = state,
            stops = stops.toList(),
            note = note,
            startedAt = startedAt,
        )
        tools.context.listener.recorded(current!!)
    }

    private fun function(method: Method): String =
        "${tools.values.typeName(method.declaringType())}.${method.name()}"

    /** Synthetic and bridge methods, other than lambda bodies, are stepped through rather than recorded. */
    private fun passesThrough(method: Method): Boolean =
        (method.isSynthetic || method.isBridge) && "\$lambda" !in method.name()

    /**
     * Accessor-shaped methods — getters, setters, is-flags, constructors and the generated
     * data members (copy, equals, hashCode, toString, componentN) — whose body spans at most
     * one line. Methods without line information count as well.
     */
    private fun isAccessor(method: Method): Boolean {
        val name = method.name()
        val candidate = ACCESSOR.matches(name) || name == "<init>" ||
            name in DATA_MEMBERS || COMPONENT.matches(name)
        if (!candidate) return false
        return try {
            // A body spanning at most one distinct line counts as an accessor. Without line
            // information, the method counts as one too.
            method.allLineLocations().map { it.lineNumber() }.toSet().size <= 1
        } catch (_: AbsentInformationException) {
            true
        } catch (_: InternalError) {
            true
        }
    }

    private companion object {
        const val LINE = "line"
        const val RETURN = "return"
        const val EXCEPTION = "exception"
        const val RECORDING = "recording"
        const val RECORDED = "recorded"
        const val HELD = "held"
        const val RELEASED = "released"

        val EXCLUDED = listOf("java.*", "javax.*", "jdk.*", "sun.*", "com.sun.*", "kotlin.*", "kotlinx.*")

        val ACCESSOR = Regex("(get|is|set)[A-Z].*")
        val COMPONENT = Regex("component\\d+")
        val DATA_MEMBERS = setOf("copy", "equals", "hashCode", "toString")
    }
}
