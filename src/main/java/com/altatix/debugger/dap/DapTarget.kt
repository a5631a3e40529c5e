package com.altatix.debugger.dap

import com.altatix.client.Json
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A [DebugTarget] driven over the Debug Adapter Protocol.
 *
 * A pause id is `targetId~threadId~stop`, and the ids of its frames, variables and setters start
 * with the pause id and [SEP], which is how [owner] finds the pause they belong to.
 */
class DapTarget(
    private val connection: DapConnection,
    private val flavor: DapFlavor,
    private val context: TargetContext,
    private val owned: AutoCloseable? = null,
) : DebugTarget {

    private companion object {
        const val SEP = "~"
        const val ID_LENGTH = 8

        // How long the adapter gets to report it is initialized, and to answer the launch or attach.
        const val ATTACH_MS = 60_000L

        // How long a disconnect request may take on close.
        const val DISCONNECT_MS = 3_000L

        // The reasons a pause is reported with.
        const val BREAKPOINT = "breakpoint"
        const val STEP = "step"
        const val PAUSE = "pause"
        const val EXCEPTION = "exception"
    }

    /**
     * The first 8 characters of a random UUID, which start every pause id.
     */
    override val id: String = UUID.randomUUID().toString().take(ID_LENGTH)

    /** The breakpoints as last handed in, by key. */
    private val wanted = AtomicReference<Map<String, Breakpoint>>(emptyMap())

    /** The lines last sent to the adapter for each file. */
    private val sent = ConcurrentHashMap<String, List<Int>>()

    /** File and line, as `file:line`, of each breakpoint id the adapter returned. */
    private val keys = ConcurrentHashMap<Long, String>()

    /** Breakpoints the adapter verified, keyed file:line. */
    private val verifiedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val muted = AtomicBoolean(false)
    private val breaks = AtomicReference(ExceptionBreaks.NONE)

    /** Ids of the function breakpoints set to stop on panics. */
    private val panics: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /** Set while a pause that was asked for has not stopped yet. */
    private val pausing = AtomicBoolean(false)

    /**
     * File and line of a pending run-to, cleared by the next stop.
     */
    private val runningTo = AtomicReference<Pair<String, Int>?>(null)

    /** Serializes what is told to the adapter about breakpoints and exceptions. */
    private val telling = ReentrantLock()
    private val configured = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    /** Completed when the adapter sends `initialized`. */
    private val initialized = CompletableFuture<Unit>()
    /**
     * Null until an exited event carries a code.
     */
    private val exitCode = AtomicReference<Int?>()

    /**
     * Written in run() and read on the event thread.
     */
    @Volatile
    private var capabilities: JsonNode = Json.mapper.createObjectNode()

    /** The current pauses, by thread id. */
    private val pauses = ConcurrentHashMap<Long, DapPause>()
    /**
     * Gives each pause a unique, increasing suffix.
     */
    private val stops = AtomicLong()
    private val threadNames = ConcurrentHashMap<Long, String>()

    init {
        // Listen before the connection starts, so that no event is missed.
        connection.onEvent = ::event
        connection.start()
    }

    override suspend fun run() {
        try {
            // runInterruptible lets cancelling the coroutine interrupt the blocking waits.
            // shutDown still runs in finally.
            runInterruptible(Dispatchers.IO) {
                capabilities = connection.request(
                    "initialize",
                    mapOf(
                        "clientID" to "wtfcode",
                        "clientName" to "WTFCode",
                        "adapterID" to flavor.adapter,
                        "locale" to "en",
                        "linesStartAt1" to true,
                        "columnsStartAt1" to true,
                        "pathFormat" to "path",
                        "supportsVariableType" to true,
                    ),
                )

                // The answer is read only after configuration is done.
                val attached = connection.send(flavor.request, flavor.attach())

                // Breakpoints can be set once the adapter says it is initialized.
                try {
                    // Waited for after the launch or attach is sent but before its answer is read.
                    // An adapter may answer it only after configurationDone.
                    initialized.get(ATTACH_MS, TimeUnit.MILLISECONDS)
                } catch (_: TimeoutException) {
                    throw DapFailure("${flavor.adapter} never said it was ready for breakpoints.")
                } catch (failure: ExecutionException) {
                    throw DapFailure(failure.cause?.message ?: "${flavor.adapter} went away.")
                }

                // Under the lock, so that breakpoint updates wait for the first configuration.
                telling.withLock {
                    configure()
                    configured.set(true)
                }
                if (capability("supportsConfigurationDoneRequest")) {
                    connection.request("configurationDone")
                }
                connection.body(flavor.request, attached, ATTACH_MS)

                // Blocks until the connection ends, which keeps run() going for the whole session.
                connection.ended.get()
            }
        } catch (failure: DapFailure) {
            // Failures after close() are expected and not reported.
            if (!closed.get()) {
                System.err.println("Debugger: ${flavor.adapter} in run ${context.runId}: ${failure.message}")
                if (flavor.request == "launch") context.output("stderr", failure.message + "\n")
            }
        } catch (failure: ExecutionException) {
            System.err.println("Debugger: ${flavor.adapter} in run ${context.runId}: ${failure.cause?.message}")
        } finally {
            shutDown()
            // A launch that ended without an exit code is finished as 1. So is a lingering server
            // whose program ended without a detach, for its run would never end otherwise.
            if (flavor.request == "launch" || (flavor.lingers && !closed.get())) context.finished(exitCode.get() ?: 1)
        }
    }

    /** Drops the pauses and closes the connection and whatever this target owns. */
    private fun shutDown() {
        pauses.clear()
        context.listener.pausedChanged()
        connection.close()
        // A failure to close what is owned is ignored so shutdown completes.
        runCatching { owned?.close() }
    }

    /**
     * A capability the adapter did not report counts as false.
     */
    private fun capability(name: String): Boolean =
        capabilities.get(name)?.asBoolean() ?: false

    /** Sends the breakpoints of every file and the exception breakpoints. Called under [telling]. */
    private fun configure() {
        (wanted.get().values.map { it.file } + sent.keys)
            .filter(::ours)
            .toSet()
            .forEach(::tell)
        exceptionsNow()
    }

    /** Whether the file has an extension this adapter handles. */
    private fun ours(file: String): Boolean =
        file.substringAfterLast('.', "").lowercase() in flavor.extensions

    /**
     * Sends all breakpoints of one file in a single `setBreakpoints` and records which ones the
     * adapter verified.
     */
    private fun tell(file: String) {
        // Muting sends an empty list, which clears every file already sent. A pending run-to line
        // is still added.
        val local = if (muted.get()) emptyList()
            else wanted.get().values
                .filter { it.file == file && it.enabled }
                .sortedBy { it.line }
                .map { it.line to it.condition?.takeIf(String::isNotBlank) }

        // A pending run-to line is sent as a breakpoint too.
        val runToLine = runningTo.get()?.takeIf { it.first == file }?.second
        // The run-to line goes last, unsorted, and only if no enabled breakpoint already sits on
        // it.
        val lines = if (runToLine != null && local.none { it.first == runToLine }) local + (runToLine to null) else local

        // Nothing to clear in a file that was never sent.
        if (lines.isEmpty() && !sent.containsKey(file)) return

        val answers = try {
            connection.request(
                "setBreakpoints",
                mapOf(
                    "source" to mapOf("path" to sourcePath(file), "name" to file.substringAfterLast('/')),
                    "breakpoints" to lines.map { (line, condition) ->
                        // Conditions only go to adapters that support them.
                        if (condition != null && capability("supportsConditionalBreakpoints"))
                            mapOf("line" to line, "condition" to condition)
                        else
                            mapOf("line" to line)
                    },
                    "lines" to lines.map { it.first },
                    "sourceModified" to false,
                ),
            ).get("breakpoints")?.let { mapElements(it) { node -> node } } ?: emptyList()
        } catch (failure: DapFailure) {
            System.err.println("Debugger: ${flavor.adapter} took no breakpoints in $file: ${failure.message}")
            emptyList()
        }

        // Forget the ids and verifications this file had before.
        keys.entries.removeIf { it.value.substringBeforeLast(':') == file }
        verifiedKeys.removeIf { it.substringBeforeLast(':') == file }

        lines.forEachIndexed { index, (line, _) ->
            val key = "$file:$line"
            // Answers pair with lines by index. Lines without an answer, such as all of them after
            // a failed request, get no id and stay unverified.
            val answer = answers.getOrNull(index) ?: return@forEachIndexed
            answer.get("id")?.let { keys[it.asLong()] = key }
            if (answer.get("verified")?.asBoolean() == true) verifiedKeys.add(key)
        }

        // Recorded even when the request failed, so the file is sent again by the next
        // configure().
        if (lines.isEmpty()) sent.remove(file) else sent[file] = lines.map { it.first }
        context.listener.verifiedChanged()
    }

    /** The file's real path, or its absolute path if that cannot be resolved. */
    private fun sourcePath(file: String): String =
        context.absolute(file).let { absolute ->
            runCatching { absolute.toRealPath().toString() }.getOrDefault(absolute.toString())
        }

    private fun exceptionsNow() {
        // Muting also turns off exception stops, while [breaks] keeps the choice for later.
        val chosen = if (muted.get()) ExceptionBreaks.NONE else breaks.get()

        val offered = capabilities.get("exceptionBreakpointFilters")
            ?.let { mapElements(it) { node -> node.get("filter")?.asString().orEmpty() } }
            .orEmpty()
            .toSet()

        try {
            connection.request(
                "setExceptionBreakpoints",
                mapOf("filters" to flavor.exceptionFilters(chosen, offered)),
            )
        } catch (failure: DapFailure) {
            System.err.println("Debugger: ${flavor.adapter} refused its exception breakpoints: ${failure.message}")
        }

        val panic = flavor.panicFunctions(chosen)
        // Also sent when the set is empty but panics were set before, to clear them. Each
        // setFunctionBreakpoints replaces all earlier ones.
        if (capability("supportsFunctionBreakpoints") && (panic.isNotEmpty() || panics.isNotEmpty())) {
            try {
                val set = connection.request(
                    "setFunctionBreakpoints",
                    mapOf("breakpoints" to panic.map { mapOf("name" to it) }),
                ).get("breakpoints")?.let { mapElements(it) { node -> node } }.orEmpty()
                // Replaced only when the request succeeds, so a failure keeps the old ids for
                // matching hits.
                panics.clear()
                panics += set.mapNotNull { it.get("id")?.asLong() }
            } catch (failure: DapFailure) {
                System.err.println("Debugger: ${flavor.adapter} refused its panic breakpoints: ${failure.message}")
            }
        }
    }

    // ── events ─────────────────────────────────────────────────────────────────────────────

    /** Handles an event from the adapter. */
    internal fun event(name: String, body: JsonNode) {
        when (name) {
            "stopped" -> stopped(body)
            "terminated" -> connection.close()
            "exited" -> {
                exitCode.set(body.get("exitCode")?.asInt())
                connection.close()
            }
            // Output is only passed on for launched programs.
            "output" -> if (flavor.request == "launch") {
                // Every category but stdout, including console, goes to stderr.
                val stream = if (body.get("category")?.asString() == "stdout") "stdout" else "stderr"
                body.get("output")?.asString()?.let { context.output(stream, it) }
            }
            "thread" -> {
                // Forget the names of threads that exited.
                if (body.get("reason")?.asString() == "exited") {
                    body.get("threadId")?.asLong()?.let(threadNames::remove)
                }
            }
            "initialized" -> initialized.complete(Unit)
            "breakpoint" -> changed(body.get("breakpoint"))
        }
    }

    /** Updates whether a breakpoint is verified when the adapter changes it. */
    private fun changed(breakpoint: JsonNode?) {
        if (breakpoint == null) return
        // Ids this target never recorded, such as panic breakpoints, are ignored.
        val key = keys[breakpoint.get("id")?.asLong() ?: return] ?: return

        if (breakpoint.get("verified")?.asBoolean() == true) verifiedKeys.add(key) else verifiedKeys.remove(key)
        context.listener.verifiedChanged()
    }

    private fun stopped(body: JsonNode) {
        // Without a threadId the first listed thread is used. With no threads the stop is ignored.
        val thread = body.get("threadId")?.asLong() ?: firstThread() ?: return

        val hit = body.get("hitBreakpointIds")?.let { mapElements(it) { node -> node.asLong() } }.orEmpty()

        // A run-to line is done with once anything stops.
        val ranTo = runningTo.getAndSet(null)
        // Sending the file again without the run-to line removes it from the adapter. This takes
        // [telling], so it waits for a runTo still checking its line.
        if (ranTo != null) telling.withLock { tell(ranTo.first) }

        // Reset by every stop, so a later unasked stop is never taken as the pause.
        val asked = pausing.getAndSet(false)
        val stopped = reason(body.get("reason")?.asString(), hit)

        // A stop that was asked for is a pause, unless a breakpoint was hit.
        val reason = if (asked && stopped != BREAKPOINT && hit.isEmpty()) PAUSE else stopped

        val message = if (reason == EXCEPTION) exception(thread, body, hit) else null

        // The id reads `target~thread~stop`, e.g. "a1b2c3d4~7~3". The stop number never repeats,
        // so [owner] can match the prefix "a1b2c3d4~7~3~" without also catching ids of pause
        // "a1b2c3d4~7~31".
        val pause = DapPause(
            id = "$id$SEP$thread$SEP${stops.incrementAndGet()}",
            threadId = thread,
            thread = threadName(thread),
            reason = reason,
            message = message,
            runId = context.runId,
            connection = connection,
            context = context,
            capabilities = capabilities,
        )

        // Called before the pause is put in [pauses], so it is never listed without having been
        // asked for its frames.
        pause.frames()

        // Pauses from earlier stops of other threads are dropped, because this stop covers every
        // thread.
        if (body.get("allThreadsStopped")?.asBoolean() == true) pauses.clear()

        pauses[thread] = pause
        context.listener.pausedChanged()
    }

    /** Maps the adapter's stop reason to one of ours. */
    private fun reason(said: String?, hit: List<Long>): String =
        when (said) {
            // A stop with no reason is treated as a pause.
            null -> PAUSE

            "step", "goto", "entry" -> STEP

            "exception" -> EXCEPTION

            "function breakpoint", "data breakpoint", "breakpoint", "instruction breakpoint" -> when {
                // A panic function breakpoint is reported as a breakpoint stop but counts as an
                // exception.
                hit.any(panics::contains) -> EXCEPTION
                // A stop on breakpoints none of which is one of ours and enabled counts as a step.
                hit.isEmpty() || hit.any { keys[it]?.let(wanted.get()::get)?.enabled == true } -> BREAKPOINT
                else -> STEP
            }

            else -> PAUSE
        }

    /** The message shown for an exception stop. */
    private fun exception(thread: Long, body: JsonNode, hit: List<Long>): String {
        if (hit.any(panics::contains)) return "The program panicked; its message is in the run's log."

        if (capability("supportsExceptionInfoRequest")) {
            try {
                val info = connection.request("exceptionInfo", mapOf("threadId" to thread))
                val kind = info.get("exceptionId")?.asString()?.takeIf(String::isNotBlank)
                val description = info.get("description")?.asString()?.takeIf(String::isNotBlank)
                // The description is left out when it repeats the kind, e.g. kind "E" and
                // description "d" give "E: d", and "E", "E" give "E".
                val joined = listOfNotNull(kind, description?.takeIf { it != kind }).joinToString(": ")
                if (joined.isNotEmpty()) return joined
            } catch (_: DapFailure) {
                // Fall back to what the stop itself said.
            }
        }

        val text = body.get("text")?.asString()?.takeIf(String::isNotBlank)
        val description = body.get("description")?.asString()?.takeIf(String::isNotBlank)
        return listOfNotNull(text, description?.takeIf { it != text }).joinToString(": ")
            .ifEmpty { "An exception was thrown." }
    }

    private fun threadName(thread: Long): String =
        threadNames[thread] ?: run {
            readThreads()
            threadNames[thread] ?: "Thread $thread"
        }

    private fun firstThread(): Long? = readThreads().firstOrNull()

    /** Asks the adapter for its threads, remembering their names. */
    private fun readThreads(): List<Long> =
        try {
            connection.request("threads").get("threads")
                ?.let { mapElements(it) { node ->
                    val id = node.get("id")?.asLong() ?: 0L
                    node.get("name")?.asString()?.let { name -> threadNames[id] = name }
                    id
                } }
                .orEmpty()
        } catch (_: DapFailure) {
            emptyList()
        }

    // ── pauses ─────────────────────────────────────────────────────────────────────────────

    private fun pause(id: String): DapPause? = pauses.values.find { it.id == id }

    /** The pause that a frame, variable or setter id belongs to. */
    private fun owner(id: String): DapPause? = pauses.values.find { id.startsWith("${it.id}$SEP") }

    /**
     * Sorted by the stop number, so pauses come in the order they stopped. An unparsable suffix
     * sorts first.
     */
    override fun pauses(): List<DebugPauseResponse> =
        pauses.values.sortedBy { it.id.substringAfterLast(SEP).toLongOrNull() ?: 0L }.map(DapPause::response)

    override fun conditionErrors(): Map<String, String> = emptyMap()

    // ── breakpoints ────────────────────────────────────────────────────────────────────────────

    override fun breakpoints(breakpoints: Collection<Breakpoint>) {
        if (closed.get()) return

        val incoming = breakpoints.associateBy { it.key }

        telling.withLock {
            val outgoing = wanted.getAndSet(incoming)

            // Until configuration, the breakpoints are only kept; configure() sends them.
            if (!configured.get()) return

            // Only files whose enabled lines or conditions changed are sent again.
            (outgoing.values + incoming.values)
                .map { it.file }
                .toSet()
                .filter { file -> ours(file) && specsOf(file, outgoing) != specsOf(file, incoming) }
                .forEach(::tell)
        }
    }

    private fun specsOf(file: String, all: Map<String, Breakpoint>) =
        all.values.filter { it.file == file && it.enabled }.map { it.line to it.condition }.toSet()

    override fun verified(): Set<String> = verifiedKeys.toSet()

    override fun mute(muted: Boolean) {
        telling.withLock {
            // Unchanged muting does nothing. Before configuration the flag is only stored, and
            // configure() honours it.
            if (this.muted.getAndSet(muted) == muted || !configured.get() || closed.get()) return
            configure() // every file again, exceptions too.
        }
    }

    override fun exceptions(breaks: ExceptionBreaks) {
        telling.withLock {
            // Stored even before configuration, so configure() sends the latest choice.
            this.breaks.set(breaks)
            if (!configured.get() || closed.get()) return
            exceptionsNow()
        }
    }

    // ── stepping ───────────────────────────────────────────────────────────────────────────

    override fun control(pauseId: String, action: StepAction): Boolean {
        val pause = pause(pauseId) ?: return false
        val command = when (action) {
            StepAction.OVER -> "next"
            StepAction.INTO -> "stepIn"
            StepAction.OUT -> "stepOut"
            StepAction.RESUME -> "continue"
        }

        // Snapshot before the request, since a resume may let every thread go.
        val all = pauses.values.toList()

        val answer = try {
            connection.request(command, mapOf("threadId" to pause.threadId))
        } catch (failure: DapFailure) {
            throw DebuggerException(409, "The program could not ${if (action == StepAction.RESUME) "go on" else "step"}: ${failure.message}")
        }

        val released =
            if (action == StepAction.RESUME && answer.get("allThreadsContinued")?.asBoolean() != false) all
            else listOf(pause)

        // Only the released pause itself, since its thread may already have stopped again.
        released.forEach { pauses.remove(it.threadId, it) }
        context.listener.pausedChanged()
        return true
    }

    /** Runs to a line by sending it as a breakpoint and resuming. */
    override fun runTo(pauseId: String, file: String, line: Int): Boolean {
        if (pause(pauseId) == null) return false

        if (!ours(file)) {
            throw DebuggerException(400, "$file is not code this program runs.")
        }

        // The lock stops breakpoint updates and stops from sending the file between the two tells.
        telling.withLock {
            runningTo.set(file to line)
            tell(file)

            // Without a verified breakpoint on the line the program would not stop there.
            if ("$file:$line" !in verifiedKeys) {
                // Restores the file's breakpoints without the line before failing.
                runningTo.set(null)
                tell(file)
                throw DebuggerException(400, "No code of line $line of $file is loaded in the program yet.")
            }
        }
        // Resumed outside the lock, because the stop that follows takes it.
        return control(pauseId, StepAction.RESUME)
    }

    override fun pauseAll() {
        val thread = firstThread() ?: return
        // Set before the request so that a stop arriving before the answer is still taken as asked
        // for.
        pausing.set(true)
        try {
            connection.request("pause", mapOf("threadId" to thread))
        } catch (failure: DapFailure) {
            pausing.set(false)
            throw DebuggerException(409, "The program could not be paused: ${failure.message}")
        }
    }

    override fun resumeAll() {
        // Iterates a copy, since each resume may remove every pause.
        pauses.values.toList().forEach { control(it.id, StepAction.RESUME) }
    }

    // ── inspection ───────────────────────────────────────────────────────────────────────

    override fun variables(frameId: String): DebugVariablesResponse? = owner(frameId)?.variables(frameId)

    override fun children(ref: String, start: Int, count: Int): DebugVariablesResponse? =
        owner(ref)?.children(ref, start, count)

    override fun evaluate(frameId: String, expression: String): DebugEvaluationResponse? =
        owner(frameId)?.evaluate(frameId, expression)

    override fun setValue(setter: String, expression: String): DebugEvaluationResponse? =
        owner(setter)?.set(setter, expression)

    // ── recordings ─────────────────────────────────────────────────────────────────────────

    // This target has no recordings.
    override suspend fun step(recordingId: String, action: StepAction): DebugRecordingResponse? = null

    // ── lifecycle ──────────────────────────────────────────────────────────────────────────

    /**
     * Clears every breakpoint and resumes a stopped program, which a lingering server would
     * otherwise keep after the disconnect, so that the program runs on.
     */
    private fun letGo() {
        telling.withLock {
            muted.set(true)
            configure()
        }
        val thread = firstThread() ?: return
        try {
            connection.request("continue", mapOf("threadId" to thread), DISCONNECT_MS)
        } catch (_: DapFailure) {
            // A program that is running has nothing to resume.
        }
    }

    override fun close() {
        // Only the first close does anything.
        if (!closed.compareAndSet(false, true)) return

        pauses.clear()
        context.listener.pausedChanged()

        try {
            // No disconnect once the connection has ended.
            if (!connection.ended.isDone) {
                if (flavor.lingers) letGo()
                connection.request(
                    "disconnect",
                    mapOf(
                        // Only a launched program is ended along with the debugger.
                        "terminateDebuggee" to (flavor.request == "launch"),
                        "restart" to false,
                    ),
                    DISCONNECT_MS,
                )
            }
        } catch (_: DapFailure) {
        }

        connection.close()
        runCatching { owned?.close() }
    }
}
