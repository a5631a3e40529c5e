package com.altatix.debugger.jvm

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.DebuggerException
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction
import com.altatix.debugger.eval.EvaluationException
import com.altatix.debugger.eval.ExpressionParser
import com.altatix.debugger.runtime.DebugTarget
import com.altatix.debugger.runtime.DebugTarget.Companion.SEP
import com.altatix.debugger.runtime.TargetContext
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.ClassNotPreparedException
import com.sun.jdi.Location
import com.sun.jdi.ObjectReference
import com.sun.jdi.ReferenceType
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.VMDisconnectedException
import com.sun.jdi.VirtualMachine
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.event.ClassPrepareEvent
import com.sun.jdi.event.EventSet
import com.sun.jdi.event.ExceptionEvent
import com.sun.jdi.event.LocatableEvent
import com.sun.jdi.event.MethodExitEvent
import com.sun.jdi.event.StepEvent
import com.sun.jdi.event.VMDeathEvent
import com.sun.jdi.event.VMDisconnectEvent
import com.sun.jdi.request.BreakpointRequest
import com.sun.jdi.request.ClassPrepareRequest
import com.sun.jdi.request.EventRequest
import com.sun.jdi.request.EventRequestManager
import com.sun.jdi.request.ExceptionRequest
import com.sun.jdi.request.StepRequest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * One attached JVM. Its event queue is drained on a single thread; a stop suspends only the thread
 * the event arrived on, and each stopped thread holds one pause.
 */
internal class JvmTarget(
    private val vm: VirtualMachine,
    private val context: TargetContext,
) : DebugTarget {

    /**
     * The first eight characters of a random UUID.
     */
    override val id: String = UUID.randomUUID().toString().take(ID_LENGTH)

    private val sources = JvmSources(context.sources)
    private val tools = JvmTools(vm, context, sources, JvmValues(context.limits))
    private val requests: EventRequestManager = vm.eventRequestManager()

    private val wanted = AtomicReference<Map<String, Breakpoint>>(emptyMap())
    private val placed = ConcurrentHashMap<String, MutableSet<BreakpointRequest>>()
    private val prepares = ConcurrentHashMap<String, ClassPrepareRequest>()
    private val walks = ConcurrentHashMap<ThreadReference, JvmWalk>()
    private val pauses = ConcurrentHashMap<ThreadReference, JvmPause>()
    private val stops = AtomicLong()
    private val closed = AtomicBoolean(false)

    /**
     * Threads an expression or a condition is being evaluated on. Breakpoints such an evaluation
     * reaches are passed over.
     */
    private val evaluating: MutableSet<ThreadReference> = ConcurrentHashMap.newKeySet()

    /**
     * While set, breakpoints and exception breaks let their threads go on. Stepping and run-to are
     * not affected.
     */
    private val muted = AtomicBoolean(false)

    /** The last error of each breakpoint's condition, cleared once the condition evaluates without one. */
    private val failedConditions = ConcurrentHashMap<String, String>()

    /** Evaluates breakpoint conditions off the event thread. */
    private val checks = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun run() {
        try {
            runInterruptible(Dispatchers.IO) {
                // The machine is not resumed as a whole: that would let go of a thread that a
                // class-prepare event holds until its breakpoints are placed. A machine that waits
                // for the debugger (suspend=y) goes on when its start event's set is resumed below.
                val queue = vm.eventQueue()
                while (handle(queue.remove())) {
                }
            }
        } catch (error: VMDisconnectedException) {
            // the target went away
        } finally {
            // Whichever way the loop ends, recordings stop and pauses are dropped, and listeners
            // hear of it.
            walks.values.forEach { it.stop() }
            walks.clear()
            pauses.clear()
            checks.cancel()
            context.listener.pausedChanged()
        }
    }

    /** Returns false once the machine is gone and the loop should end. */
    private fun handle(events: EventSet): Boolean {
        var keepRunning = true
        for (event in events) {
            // one event that fails must not end the whole session
            try {
                when (event) {
                    is VMDeathEvent, is VMDisconnectEvent -> return false
                    is ClassPrepareEvent -> {
                        place(event.referenceType())
                    }
                    is BreakpointEvent -> {
                        // hit runs before the && so it is never skipped once keepRunning is
                        // already false, and one event's stop still holds the whole set.
                        keepRunning = hit(event) && keepRunning
                    }
                    is StepEvent -> {
                        keepRunning = if (event.request().getProperty(SESSION) == true) {
                            // a stopping step is used up once it arrives
                            requests.deleteEventRequest(event.request())
                            stop(event.thread(), STEP, null)
                        } else {
                            (walks[event.thread()]?.stepped(event) ?: true) && keepRunning
                        }
                    }
                    is MethodExitEvent -> {
                        walks[event.thread()]?.exited(event)
                    }
                    is ExceptionEvent -> {
                        if (event.request().getProperty(EXCEPTIONS) == true) {
                            keepRunning = thrown(event) && keepRunning
                        } else {
                            walks[event.thread()]?.threw(event)
                        }
                    }
                    else -> Unit
                }
            } catch (error: VMDisconnectedException) {
                throw error
            } catch (error: Throwable) {
                // Errors of the running debugger such as running out of memory end the loop.
                // InternalError is passed over like any other failure of a single event.
                if (error is VirtualMachineError && error !is InternalError) throw error
                System.err.println(
                    "Debugger: passed over ${event::class.simpleName} in run ${context.runId}: " +
                        "${error::class.simpleName}: ${error.message}",
                )
                // a recording on the event's thread would not hear of this event, so it is ended
                if (event is LocatableEvent) event.thread()?.let { thread -> walks[thread]?.stop() }
            }
        }
        // the set is resumed only when none of its events stopped a thread
        if (keepRunning) events.resume()
        // The loop ends only on a VMDeathEvent or VMDisconnectEvent.
        return true
    }

    /** Returns whether the events it handled should be resumed from. */
    private fun hit(event: BreakpointEvent): Boolean {
        val thread = event.thread()
        // an evaluation reaching a breakpoint, or a thread already stopped, just carries on
        if (thread in evaluating || pauses.containsKey(thread)) {
            return true
        }
        // A run-to stops the thread even when it is recording, since this check comes before the
        // recording check.
        if (event.request().getProperty(RUN_TO) == true) {
            return stop(thread, STEP, null)
        }
        // a thread in a recording is driven by that recording
        if (walks.containsKey(thread)) {
            return true
        }
        // Requests without a key, and keys that were since withdrawn, let the thread go on.
        val key = event.request().getProperty(KEY) as? String ?: return true
        val breakpoint = wanted.get()[key] ?: return true
        if (!breakpoint.enabled || muted.get()) return true
        if (breakpoint.mode == Breakpoint.WALK) {
            val id = UUID.randomUUID().toString()
            // The recording removes itself only while it is still the one mapped to its thread, so
            // a newer recording on that thread is kept.
            val walk = JvmWalk(id, thread, breakpoint, tools) { walks.remove(it.thread, it) }
            walks[thread] = walk
            // begin decides whether the event set is resumed.
            return walk.begin(event.location())
        }
        val condition = breakpoint.condition
        if (!condition.isNullOrBlank()) {
            evaluating.add(thread)
            checks.launch { check(thread, breakpoint, condition) }
            // The thread stays suspended, because the set is not resumed. check then resumes it or
            // stops it. Until then it is in evaluating, so breakpoints the condition reaches are
            // passed over.
            return false
        }
        return stop(thread, BREAKPOINT, null)
    }

    private fun thrown(event: ExceptionEvent): Boolean {
        val thread = event.thread()
        if (thread in evaluating || pauses.containsKey(thread) || walks.containsKey(thread) || muted.get()) return true
        val breaks = exceptions.get()
        // No catch location means the exception is uncaught.
        val wanted = if (event.catchLocation() == null) {
            breaks.uncaught
        } else {
            // caught exceptions stop only where they are thrown in the project's own sources
            breaks.caught && sources.file(event.location()) != null
        }
        if (!wanted) return true
        return stop(thread, EXCEPTION, describe(event.exception()))
    }

    /** The exception's simple type name and its detail message, if it has one. */
    private fun describe(thrown: ObjectReference): String {
        // "java.lang.IllegalStateException" becomes "IllegalStateException".
        val name = thrown.referenceType().name().substringAfterLast('.')
        // If the message field cannot be read, only the name is shown.
        val message = runCatching {
            val field = thrown.referenceType().fieldByName("detailMessage")
            field?.let { thrown.getValue(it) } as? StringReference
        }.getOrNull()?.value()
        // For example "IllegalStateException: bad state".
        return if (message.isNullOrBlank()) name else "$name: $message"
    }

    /** Evaluates a breakpoint's condition, then stops the thread or lets it go on. */
    internal fun check(thread: ThreadReference, breakpoint: Breakpoint, condition: String) {
        val result: Result<Boolean> = try {
            val language = languageOf(thread)
                ?: throw EvaluationException("Conditions are evaluated in Kotlin and Java only.")
            Result.success(JvmEvaluator(vm, thread, 0).condition(ExpressionParser.parse(language, condition)))
        } catch (error: EvaluationException) {
            Result.failure(error)
        } catch (error: VMDisconnectedException) {
            // The machine is gone, so the thread is neither resumed nor stopped.
            return
        } catch (error: Exception) {
            Result.failure(EvaluationException("The condition could not be evaluated: ${error::class.simpleName}."))
        } finally {
            // Removed before the thread is resumed or stopped, so its next breakpoint is handled
            // normally again.
            evaluating.remove(thread)
        }
        // a condition that cannot be evaluated stops the thread with its error
        val failure = result.exceptionOrNull()?.message
        try {
            if (failure != null) failedConditions[breakpoint.key] = failure else failedConditions.remove(breakpoint.key)
            // reported before the stop, so a client answering the stop already sees the error
            if (failure != null) context.listener.verifiedChanged()
            when {
                failure != null -> stop(thread, CONDITION_ERROR, failure)
                result.getOrDefault(false) -> stop(thread, BREAKPOINT, null)
                else -> thread.resume()
            }
        } catch (error: VMDisconnectedException) {
        }
    }

    /** The language of the thread's top frame, read off its source file name. */
    private fun languageOf(thread: ThreadReference): String? =
        runCatching { thread.frame(0).location().sourceName() }.getOrNull()?.let { name ->
            when {
                name.endsWith(".kt") || name.endsWith(".kts") -> "kotlin"
                name.endsWith(".java") -> "java"
                else -> null
            }
        }

    /**
     * Returns false so the event set is not resumed and the thread stays held by its event's
     * suspend.
     */
    private fun stop(thread: ThreadReference, reason: String, message: String?): Boolean {
        // a stopping step left over when a breakpoint landed first must not fire on the resume
        requests.stepRequests().filter { it.thread() == thread && it.getProperty(SESSION) == true }
            .forEach(requests::deleteEventRequest)
        clearRunTo()
        // The id is the target id, the thread's unique id and a running count, such as
        // "a1b2c3d4~42~7". pauses() sorts on the count and owner() matches on the prefix.
        pauses.put(thread, JvmPause(
            "$id$SEP${thread.uniqueID()}$SEP${stops.incrementAndGet()}",
            thread,
            reason,
            message,
            context.runId,
            tools,
        ))?.let { paused ->
            // A pause-all that reached the thread at the same moment suspended it once more: this
            // stop takes the place of its pause, and its suspend is undone.
            paused.release()
            thread.resume()
        }
        context.listener.pausedChanged()
        return false
    }

    private fun let(pause: JvmPause) {
        // Only the pause still recorded for the thread is let go, so a second call with the same
        // pause does nothing and the thread is resumed once.
        if (!pauses.remove(pause.thread, pause)) return
        pause.release()
        try {
            pause.thread.resume()
        } catch (error: VMDisconnectedException) {
        }
        context.listener.pausedChanged()
    }

    /** Deletes the breakpoints placed by the last run-to. */
    private fun clearRunTo() {
        val all = runningTo.toList()
        runningTo.clear()
        try {
            all.forEach(requests::deleteEventRequest)
        } catch (error: VMDisconnectedException) {
        }
    }

    private fun pause(id: String): JvmPause? = pauses.values.firstOrNull { it.id == id }

    /** Frame, variable and setter ids begin with the id of their pause. */
    private fun owner(id: String): JvmPause? = pauses.values.firstOrNull { id.startsWith("${it.id}$SEP") }

    /**
     * Sorted in the order the threads stopped.
     */
    override fun pauses(): List<DebugPauseResponse> =
        pauses.values.sortedBy { it.id.substringAfterLast(SEP).toLongOrNull() ?: 0L }
            // a pause whose machine is already gone is left out
            .mapNotNull { pause ->
                try {
                    pause.response()
                } catch (error: VMDisconnectedException) {
                    null
                }
            }

    override fun conditionErrors(): Map<String, String> = failedConditions.toMap()

    override fun mute(muted: Boolean) {
        this.muted.set(muted)
    }

    override fun control(pauseId: String, action: StepAction): Boolean {
        val pause = pause(pauseId) ?: return false
        if (action != StepAction.RESUME) {
            val thread = pause.thread
            // JDI allows one step request per thread, so any earlier one, including a recording's,
            // is deleted first.
            requests.stepRequests().filter { it.thread() == thread }.forEach(requests::deleteEventRequest)
            val depth = when (action) {
                StepAction.INTO -> StepRequest.STEP_INTO
                StepAction.OUT -> StepRequest.STEP_OUT
                else -> StepRequest.STEP_OVER
            }
            requests.createStepRequest(thread, StepRequest.STEP_LINE, depth).apply {
                putProperty(SESSION, true)
                NOT_INTO.forEach(this::addClassExclusionFilter)
                // The step fires once. handle still deletes it when it arrives.
                addCountFilter(1)
                setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                enable()
            }
        }
        let(pause)
        return true
    }

    /** Breakpoints placed by a run-to, deleted at the next stop. */
    private val runningTo: MutableSet<BreakpointRequest> = ConcurrentHashMap.newKeySet()

    override fun runTo(pauseId: String, file: String, line: Int): Boolean {
        val pause = pause(pauseId) ?: return false
        val sourceName = file.substringAfterLast('/')
        // the first location of the line in each method; the whole path is compared too, since
        // two files may share a name in different directories
        val locations = vm.allClasses().asSequence()
            .filter { it.isPrepared && sources.sourceName(it) == sourceName && sources.file(it) == file }
            .flatMap { linesOf(it, line) }
            .groupBy { it.method() }
            .values
            .map { gathered -> gathered.minBy { it.codeIndex() } }
        if (locations.isEmpty()) {
            throw DebuggerException(400, "No code of line $line of $file is loaded in the program yet.")
        }
        // An earlier run-to is withdrawn, so only the latest target stops the thread.
        clearRunTo()
        locations.forEach { location ->
            requests.createBreakpointRequest(location).apply {
                putProperty(RUN_TO, true)
                setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                enable()
                runningTo.add(this)
            }
        }
        // The thread is let go only after the run-to breakpoints exist, so it cannot pass the line
        // first.
        let(pause)
        return true
    }

    override fun pauseAll() {
        vm.allThreads().forEach { thread ->
            // threads that are already stopped, recording or evaluating are left alone
            if (pauses.containsKey(thread) || walks.containsKey(thread) || thread in evaluating) return@forEach
            val group = runCatching { thread.threadGroup()?.name() }.getOrNull()
            // A thread whose group cannot be read has a null group and is still paused.
            if (group in SYSTEM_GROUPS) return@forEach
            // finished threads and threads not yet started
            if (thread.status() in GONE) return@forEach
            // suspend raises the thread's suspend count by one, and let resumes it once, which
            // brings the count back. A stop that reached the thread at the same moment keeps its
            // pause, and this suspend is undone.
            thread.suspend()
            pauses.putIfAbsent(thread, JvmPause(
                "$id$SEP${thread.uniqueID()}$SEP${stops.incrementAndGet()}",
                thread,
                PAUSED,
                null,
                context.runId,
                tools,
            ))?.let { thread.resume() }
        }
        context.listener.pausedChanged()
    }

    override fun resumeAll() {
        // Copied first, because let removes from pauses.
        pauses.values.toList().forEach(::let)
    }

    override fun variables(frameId: String): DebugVariablesResponse? {
        // Matching on the pause id plus '~' keeps pause "a1b2c3d4~42~1" from claiming frame
        // "a1b2c3d4~42~10~0", which belongs to pause 10.
        val pause = owner(frameId) ?: return null
        return pause.variables(pause.frameIndex(frameId) ?: return null)
    }

    override fun children(ref: String, start: Int, count: Int): DebugVariablesResponse? =
        owner(ref)?.children(ref, start, count)

    override fun evaluate(frameId: String, expression: String): DebugEvaluationResponse? {
        val pause = owner(frameId) ?: return null
        val frame = pause.frameIndex(frameId) ?: return null
        val language = pause.language(frame)
            ?: return DebugEvaluationResponse(error = "Expressions are evaluated in Kotlin and Java only.")
        // Marked so breakpoints the evaluation reaches resume instead of stopping the thread it
        // runs on.
        evaluating.add(pause.thread)
        return try {
            val value = JvmEvaluator(vm, pause.thread, frame)
                .evaluate(ExpressionParser.parse(language, expression))
            DebugEvaluationResponse(pause.variable(expression.trim(), value))
        } catch (error: EvaluationException) {
            DebugEvaluationResponse(error = error.message)
        } finally {
            evaluating.remove(pause.thread)
        }
    }

    private val exceptions = AtomicReference(ExceptionBreaks.NONE)
    private val exceptionRequest = AtomicReference<ExceptionRequest?>(null)

    override fun exceptions(breaks: ExceptionBreaks) {
        if (closed.get()) return
        exceptions.set(breaks)
        try {
            // The old request is taken out before a new one is made. If creation fails, none is
            // recorded.
            exceptionRequest.getAndSet(null)?.let(requests::deleteEventRequest)
            if (!breaks.any) return
            requests.createExceptionRequest(null, breaks.caught, breaks.uncaught).apply {
                putProperty(EXCEPTIONS, true)
                setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                enable()
                exceptionRequest.set(this)
            }
        } catch (error: VMDisconnectedException) {
        }
    }

    override fun setValue(setter: String, expression: String): DebugEvaluationResponse? {
        val pause = owner(setter) ?: return null
        evaluating.add(pause.thread)
        return try {
            pause.set(setter) { frame, declared ->
                val language = pause.language(frame)
                    ?: throw EvaluationException("Values are written in Kotlin and Java only.")
                val evaluator = JvmEvaluator(vm, pause.thread, frame)
                evaluator.assignable(evaluator.evaluate(ExpressionParser.parse(language, expression)), declared)
            }
        } catch (error: EvaluationException) {
            DebugEvaluationResponse(error = error.message)
        } finally {
            evaluating.remove(pause.thread)
        }
    }

    override fun breakpoints(breakpoints: Collection<Breakpoint>) {
        if (closed.get()) return
        val next = breakpoints.associateBy { it.key }
        val previous = wanted.getAndSet(next)
        // a detached machine has nothing to clear out of
        try {
            // withdrawn breakpoints lose their requests
            (previous.keys - next.keys).forEach { key ->
                placed.remove(key)?.forEach(requests::deleteEventRequest)
            }
            // Only new keys get requests. A changed breakpoint keeps its requests, because hit
            // reads enabled, mode and condition from wanted on every hit.
            val added = next.values.filter { it.key !in previous }
            if (added.isNotEmpty()) {
                // a request for every name so a breakpoint in a class nobody has loaded still places when it appears
                val files = added.map { it.fileName }.toSet()
                files.forEach { file ->
                    prepares.computeIfAbsent(file) {
                        requests.createClassPrepareRequest().apply {
                            addSourceNameFilter(file)
                            // The loading thread is held until place has run and the set is
                            // resumed, so the breakpoints exist before the class's code can run.
                            setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                            enable()
                        }
                    }
                }
                // and immediately, for the classes that are already here
                vm.allClasses().filter { it.isPrepared && sources.sourceName(it) in files }.forEach(::place)
            }
        } catch (error: VMDisconnectedException) {
        }
        context.listener.verifiedChanged()
    }

    private fun place(type: ReferenceType) {
        val file = sources.file(type) ?: return
        var anything = false
        wanted.get().values.filter { it.file == file }.forEach { breakpoint ->
            // a line without code of its own, such as a signature, takes the first line below it that has some
            val locations = linesOf(type, breakpoint.line).ifEmpty { signature(type, file, breakpoint.line) }
            // the first location of the line in each method
            for (location in locations.groupBy { it.method() }.values.map { gathered -> gathered.minBy { it.codeIndex() } }) {
                val already = placed.computeIfAbsent(breakpoint.key) { ConcurrentHashMap.newKeySet() }
                // place runs both on a prepare event and on immediate placement, so a location
                // that already has a request is skipped.
                if (already.any { it.location() == location }) continue
                requests.createBreakpointRequest(location).apply {
                    putProperty(KEY, breakpoint.key)
                    setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                    enable()
                }.also { request ->
                    already.add(request)
                    anything = true
                }
            }
            // the breakpoint may have been withdrawn while it was being placed
            if (breakpoint.key !in wanted.get()) {
                placed.remove(breakpoint.key)?.forEach(requests::deleteEventRequest)
            }
        }
        if (anything) context.listener.verifiedChanged()
    }

    private fun linesOf(type: ReferenceType, line: Int): List<Location> = try {
        type.locationsOfLine(line)
    } catch (error: AbsentInformationException) {
        // class files that were not compiled with line numbers simply cannot be breakpointed
        emptyList()
    } catch (error: ClassNotPreparedException) {
        emptyList()
    } catch (error: InternalError) {
        emptyList()
    }

    /** The locations of the first line after the given one, within its function, that has code. */
    private fun signature(type: ReferenceType, file: String, line: Int): List<Location> {
        val function = context.symbols.functionLines(file, line) ?: return emptyList()
        // For line 10 in a function spanning 10..20, lines 11 to 20 are tried in order and the
        // first with code wins.
        return (line + 1..function.last).asSequence()
            .map { linesOf(type, it) }
            .firstOrNull { it.isNotEmpty() } ?: emptyList()
    }

    /**
     * A breakpoint counts as verified once at least one request is placed for it.
     */
    override fun verified(): Set<String> = placed.filterValues { it.isNotEmpty() }.keys.toSet()

    override suspend fun step(recordingId: String, action: StepAction): DebugRecordingResponse? =
        walks.values.firstOrNull { it.id == recordingId }?.hand(action)

    override fun close() {
        // Only the first call closes. Later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        walks.values.forEach { it.stop() }
        walks.clear()
        checks.cancel()
        // Each pause is released before the map is cleared, since the machine is disposed next.
        pauses.values.forEach { it.release() }
        pauses.clear()
        context.listener.pausedChanged()
        try {
            vm.dispose()
        } catch (error: VMDisconnectedException) {
        }
    }

    private companion object {
        /** The request property that maps a breakpoint event back to its breakpoint's key. */
        const val KEY = "breakpoint"
        const val SESSION = "session"
        const val EXCEPTIONS = "exceptions"
        const val RUN_TO = "runTo"
        const val BREAKPOINT = "breakpoint"
        const val STEP = "step"
        const val PAUSED = "pause"
        const val CONDITION_ERROR = "condition-error"
        const val EXCEPTION = "exception"

        const val ID_LENGTH = 8

        /** Packages a stepping session never steps into. */
        val NOT_INTO = listOf("java.*", "javax.*", "jdk.*", "sun.*", "com.sun.*", "kotlin.*", "kotlinx.*")

        val SYSTEM_GROUPS = setOf("system", "InnocuousThreadGroup")

        val GONE = setOf(ThreadReference.THREAD_STATUS_ZOMBIE, ThreadReference.THREAD_STATUS_NOT_STARTED)
    }
}
