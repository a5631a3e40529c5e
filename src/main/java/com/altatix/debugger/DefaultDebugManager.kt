package com.altatix.debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BreakpointResponse
import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugHistoryEntryResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugSessionResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.debugger.jvm.JvmAttacher
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.DebugRuntime
import com.altatix.debugger.runtime.DebugSocket
import com.altatix.debugger.runtime.DebugTarget
import com.altatix.debugger.runtime.JvmDebugSwitch
import com.altatix.debugger.runtime.OutputLines
import com.altatix.debugger.runtime.TargetContext
import com.altatix.debugger.source.LineDescriber
import com.altatix.debugger.store.BreakpointStore
import com.altatix.debugger.store.RecordingStore
import com.altatix.runner.Runner
import com.altatix.runner.instrument.RunInstrument
import com.altatix.runner.instrument.RunProbe
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Puts a debugger on the programs the runner starts, through the runtimes
 * it is given, and keeps the breakpoints, sessions, stops and recordings.
 */
class DefaultDebugManager(
    internal val runner: Runner,
    private val root: () -> Path?,
    internal val files: suspend () -> List<String>,
    internal val symbols: SymbolLocator = SymbolLocator.NONE,
    private val runtimes: List<DebugRuntime> = listOf(DebugRuntime(JvmDebugSwitch(), JvmAttacher())),
    private val store: BreakpointStore = BreakpointStore.NONE,
    private val history: RecordingStore = RecordingStore.NONE,
    internal val limits: DebugLimits = DebugLimits(),
    private val inherited: Map<String, String> = System.getenv(),
    internal val clock: () -> Long = DebugClock,
) : DebugManager {
    /**
     * A failing child coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Newest first, at most limits.sessions entries.
     */
    private val sessionState = MutableStateFlow<List<DebugSessionResponse>>(emptyList())
    override val sessions: StateFlow<List<DebugSessionResponse>> = sessionState.asStateFlow()

    /**
     * Breakpoints by folder, then by key; lookups elsewhere build the key as "file:line".
     */
    private val wanted = MutableStateFlow<Map<String, Map<String, Breakpoint>>>(emptyMap())
    private val changing = Mutex()
    internal val targets = ConcurrentHashMap<DebugTarget, String>()
    /** The run each active target belongs to, for pausing and resuming one run. */
    internal val targetRuns = ConcurrentHashMap<DebugTarget, String>()

    /** The folder each run belongs to, by run id. */
    internal val runFolders = ConcurrentHashMap<String, String>()

    /** Runs that are no longer to be debugged: a target reached for one of them is closed. */
    internal val detached: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** Recordings waiting to be saved to [history], with their folder. */
    internal val toKeep = Channel<Pair<String, DebugRecordingResponse>>(Channel.UNLIMITED)

    internal val verifiedChanges = MutableStateFlow(0L)
    internal val kept = MutableStateFlow<List<DebugRecordingResponse>>(emptyList())

    /**
     * Emitting never suspends: with 64 pending, a slow collector loses the oldest recordings.
     */
    internal val changes = MutableSharedFlow<DebugRecordingResponse>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val lines = LineDescriber(root, symbols)

    /**
     * Recomputed when breakpoints, verification or recordings change; equal lists are not sent
     * again. current reads the store and source files, so it runs on IO.
     */
    override val breakpointChanges: Flow<List<BreakpointResponse>> = combine(wanted, verifiedChanges, kept) { _, _, _ -> current() }
        .distinctUntilChanged()
        .flowOn(Dispatchers.IO)

    override val recordingChanges: Flow<DebugRecordingResponse> = changes.asSharedFlow()

    internal val pausedState = MutableStateFlow<List<DebugPauseResponse>>(emptyList())
    override val paused: StateFlow<List<DebugPauseResponse>> = pausedState.asStateFlow()

    /** What was last asked of muting and exception breaks, for targets that attach later. */
    private val muted = AtomicBoolean(false)
    private val exceptionBreaks = AtomicReference(ExceptionBreaks.NONE)
    internal val listener = DefaultDebugManagerListener(this)
    /**
     * Signals coalesce into one pending change, so publishPaused never blocks.
     */
    private val pauseChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    init {
        scope.launch(Dispatchers.IO) { pauseChanges.collect(PauseCollector(this@DefaultDebugManager)) }
    }

    /** Signals that the paused state changed. */
    internal fun publishPaused() {
        pauseChanges.tryEmit(Unit)
    }

    /** Configurations asked to start under the debugger, taken by the next run of each. */
    private val asked: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Changes the launch of a run that is to be debugged, so that its runtimes
     * accept a debugger, and follows that run.
     */
    private val instrument = object : RunInstrument {
        override val savedRunsOnly = true

        override fun begin(configuration: RunConfigurationResponse, run: RunResponse): RunProbe? {
            // The ask is removed before attachDebugger is read, so a run always consumes its
            // configuration's ask even when the definition would have debugged it anyway.
            val debugged = asked.remove(configuration.id) || configuration.definition.attachDebugger
            if (!debugged) return null

            val folder = root() ?: return null
            // Only runs of the open folder are debugged.
            if (!same(folder, Path.of(configuration.root))) return null

            // A working folder that cannot be made into a path falls back to the open folder.
            val cwd = runCatching {
                Path.of(configuration.root).resolve(configuration.definition.cwd).normalize()
            }.getOrDefault(folder)
            // Every runtime plans the switch that lets it accept a debugger.
            val plans = runtimes.map {
                it.switch.plan(configuration.definition, inherited, folder, cwd)
            }
            // The first runtime that is given a socket is attached to directly.
            val direct = runtimes.zip(plans).firstOrNull { it.second.socket != null }
            // Without a direct runtime, the environments of all plans are applied together.
            val overlay = plans.fold(emptyMap<String, String>()) { all, plan ->
                all + plan.environment
            }
            // The direct runtime's launch wins, then the first plan that changes the launch, then
            // the configured one.
            val launch = direct?.second?.launch
                ?: plans.firstNotNullOfOrNull { it.launch }
                ?: configuration.definition.launch
            val notes = plans.mapNotNull {
                it.note
            }
            // The environment overlay is applied only without a direct runtime; a runtime given a
            // socket relies on its launch alone.
            val definition = configuration.definition.copy(
                launch = launch,
                env = if (direct == null) configuration.definition.env + overlay else configuration.definition.env,
            )
            val follow = Follow(
                run = run,
                folder = folder,
                cwd = cwd,
                original = configuration.definition,
                definition = definition,
                direct = direct?.first,
                socket = direct?.second?.socket,
                notes = notes,
            )
            follow.start()
            return follow
        }
    }

    init {
        runner.register(instrument)
        // Recordings are saved one after another, away from the thread that made them.
        scope.launch(Dispatchers.IO) {
            // A failed save is reported and the next recording is still saved.
            for ((folder, recording) in toKeep) {
                try {
                    history.save(folder, recording)
                } catch (e: Exception) {
                    System.err.println("Debugger: could not keep recording ${recording.id}: ${e::class.simpleName}: ${e.message}")
                }
            }
        }
    }

    override suspend fun start(configurationId: String): DebugSessionResponse {
        val folder = root() ?: throw DebuggerException(409, "Open a folder to debug something in it.")
        val configurations = runner.configurations(folder)
        if (configurations.none { it.id == configurationId }) throw DebuggerException(404, "That runner is gone.")

        val running = runner.runs.value.firstOrNull {
            it.configurationId == configurationId && it.state in RUNNING
        }
        if (running != null) {
            // A run already being debugged keeps its session instead of being restarted.
            sessionState.value.firstOrNull { it.runId == running.id && it.state == ATTACHED }?.let { return it }
            // A run that is not being debugged is stopped and started again.
            runner.stopAll(configurationId)
        }
        // Added before startWith so the instrument's begin sees it for this run, and removed on
        // failure so a later run of the configuration is not debugged unasked.
        asked.add(configurationId)
        val run = try {
            runner.startWith(configurationId, emptyMap(), "That runner is still stopping. Try Debug again in a moment.")
        } catch (e: Exception) {
            asked.remove(configurationId)
            throw e
        }

        val session = DebugSessionResponse(run.id, configurationId, run.name, "", STARTING)
        // Sessions are newest first and at most limits.sessions; if an attach already added this
        // run, that entry is kept.
        sessionState.update { sessions ->
            if (sessions.any { it.runId == run.id }) sessions else (listOf(session) + sessions).take(limits.sessions)
        }
        // Returns the stored entry, which may already be attached.
        return sessionState.value.firstOrNull { it.runId == run.id } ?: session
    }

    /** Reaches the program at [address] and, if it arrives, reflects it in the session. */
    internal suspend fun attach(
        run: RunResponse,
        runtime: DebugRuntime,
        address: String,
        context: TargetContext,
        folder: String,
        notes: MutableSet<String>,
    ): DebugTarget? {
        // Cancellation is rethrown so it is not treated as a failed attach.
        val target = try {
            runtime.attacher.attach(address, context) ?: return null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            System.err.println("Debugger: could not attach ${runtime.id} at $address of run ${run.id}: ${e::class.simpleName}: ${e.message}")
            // A reason given by the debugger is kept as a note and shown while nothing is attached.
            if (e is DebuggerException) {
                notes.add(e.message)
                session(run.id) {
                    // The message is shown only while no target is attached.
                    if (it.attached == 0) it.copy(message = e.message) else it
                }
            }
            return null
        }
        // Held with the same lock as change, exceptions and stopping: a detach marked there is
        // seen here, and a new target gets breakpoints that are not being edited at that moment.
        val proceed = changing.withLock {
            if (detached.contains(run.id)) {
                // Detached while it was being reached: the target is closed.
                runInterruptible(Dispatchers.IO) { target.close() }
                false
            } else {
                // The target is registered before muted is read, and mute sets the flag before it
                // walks the targets, so a concurrent mute reaches this target one way or the
                // other.
                targets[target] = folder
                targetRuns[target] = run.id
                runInterruptible(Dispatchers.IO) {
                    target.mute(muted.get())
                    target.exceptions(exceptionBreaks.get())
                    target.breakpoints(of(folder).values)
                }
                true
            }
        }
        if (!proceed) return null

        val attached = DebugSessionResponse(run.id, run.configurationId, run.name, runtime.id, ATTACHED)
        // A session that fell off the limit is added again, showing this single target.
        sessionState.update { sessions ->
            if (sessions.none { it.runId == run.id }) {
                (listOf(attached.copy(attached = 1)) + sessions).take(limits.sessions)
            } else {
                sessions.map {
                    if (it.runId != run.id) return@map it

                    // Runtime ids are joined with '+': a session on "jvm" that attaches "node"
                    // shows "jvm+node". The empty id of a starting session splits into one blank
                    // part, which is dropped.
                    val runtimes = it.runtime.split('+').filter { r -> r.isNotEmpty() }
                    val name = if (runtimes.contains(runtime.id)) {
                        it.runtime
                    } else {
                        (runtimes + runtime.id).joinToString("+")
                    }
                    it.copy(runtime = name, state = ATTACHED, attached = it.attached + 1, message = null)
                }
            }
        }
        // Started after the session shows the target as attached.
        scope.launch { AttachTargetRun(target, this@DefaultDebugManager)() }
        return target
    }

    internal fun session(runId: String, change: (DebugSessionResponse) -> DebugSessionResponse) {
        sessionState.update { sessions -> sessions.map { if (it.runId == runId) change(it) else it } }
    }

    /**
     * Hands the output of a program that a debug server launched to the run of that server, as
     * if the run had written it.
     */
    internal suspend fun relayOutput(follow: Follow, stream: String, text: String) {
        try {
            runner.output(follow.run.id, stream, text)
        } catch (e: Exception) {
            System.err.println("Debugger: could not relay output of run ${follow.run.id}: ${e::class.simpleName}: ${e.message}")
        }
    }

    /**
     * Stops the run of a debug server once the program it launched ended: the server keeps
     * listening otherwise, and the run and its session would never end.
     */
    internal suspend fun onServer(follow: Follow) {
        try {
            runner.stop(follow.run.id)
        } catch (e: Exception) {
            System.err.println("Debugger: could not stop run ${follow.run.id}: ${e::class.simpleName}: ${e.message}")
        }
    }

    override suspend fun breakpoints(): List<BreakpointResponse> = runInterruptible(Dispatchers.IO) { current() }

    override suspend fun setBreakpoints(file: String, lines: List<Int>): List<BreakpointResponse> {
        val relative = relative(file)
        return change { all ->
            // Lines that stay keep their breakpoint's settings.
            val existing = all.values.filter { it.file == relative }.associateBy { it.line }
            val others = all.filterValues { it.file != relative }
            // Non-positive lines are dropped and repeats kept once: [3, 0, 3, 7] gives lines 3 and
            // 7.
            val mine = lines.filter { it > 0 }.distinct()
                .map { existing[it] ?: Breakpoint(relative, it) }
            // Breakpoints of other files stay; lines of this file not in the list are removed.
            others + mine.associateBy { it.key }
        }
    }

    override suspend fun hold(file: String, line: Int, hold: Boolean): List<BreakpointResponse> {
        if (line <= 0) throw DebuggerException(400, "A line number starts at 1.")
        val relative = relative(file)
        return change { all ->
            val current = all["$relative:$line"] ?: Breakpoint(relative, line, hold, Breakpoint.WALK)
            all + (current.key to current.copy(hold = hold, mode = Breakpoint.WALK))
        }
    }

    override suspend fun options(
        file: String,
        line: Int,
        mode: String?,
        condition: String?,
        enabled: Boolean?,
    ): List<BreakpointResponse> {
        if (line <= 0) throw DebuggerException(400, "A line number starts at 1.")
        if (mode != null && mode != Breakpoint.PAUSE && mode != Breakpoint.WALK) {
            throw DebuggerException(400, "A breakpoint pauses or walks.")
        }
        val relative = relative(file)
        return change { all ->
            val current = all["$relative:$line"] ?: Breakpoint(relative, line)

            // A blank condition removes it; no condition keeps the one there is.
            all + (current.key to current.copy(
                mode = mode ?: current.mode,
                condition = if (condition == null) current.condition else condition.trim().takeIf { it.isNotEmpty() },
                enabled = enabled ?: current.enabled,
            ))
        }
    }

    override suspend fun mute(muted: Boolean): Boolean {
        // Stored first so targets that attach later start muted the same way.
        this.muted.set(muted)
        runInterruptible(Dispatchers.IO) { targets.keys.forEach { it.mute(muted) } }
        return muted
    }

    override suspend fun exceptions(): ExceptionBreaks = exceptionBreaks.get()

    override suspend fun exceptions(breaks: ExceptionBreaks): ExceptionBreaks {
        // Under the same lock as attach, which reads these and sends them to a new target.
        changing.withLock {
            exceptionBreaks.set(breaks)
            runInterruptible(Dispatchers.IO) { targets.keys.forEach { it.exceptions(breaks) } }
        }
        return breaks
    }

    override suspend fun setValue(setter: String, value: String): DebugEvaluationResponse {
        if (value.isBlank()) throw DebuggerException(400, "Write the value to give it: an expression of the frame's language.")
        return runInterruptible(Dispatchers.IO) { owner(setter).setValue(setter, value) }
            ?: throw DebuggerException(410, OVER)
    }

    /** Which target a stopped thread or opened variable belongs to, by its id. */
    private fun owner(id: String): DebugTarget =
        targets.keys.firstOrNull { it.id == id.substringBefore(DebugTarget.SEP) }
            ?: throw DebuggerException(410, OVER)


    override suspend fun control(pauseId: String, action: StepAction): List<DebugPauseResponse> {
        val target = owner(pauseId)
        // A false answer means the stop it named has already ended.
        if (!runInterruptible(Dispatchers.IO) { target.control(pauseId, action) }) throw DebuggerException(410, OVER)
        return paused.value
    }

    override suspend fun runTo(pauseId: String, file: String, line: Int): List<DebugPauseResponse> {
        val target = owner(pauseId)
        val relative = relative(file)
        if (!runInterruptible(Dispatchers.IO) { target.runTo(pauseId, relative, line) }) {
            throw DebuggerException(410, OVER)
        }
        return paused.value
    }

    override suspend fun pauseRun(runId: String): List<DebugPauseResponse> {
        val mine = targetRuns.filterValues { it == runId }.keys
        if (mine.isEmpty()) throw DebuggerException(404, "That run is not being debugged.")

        runInterruptible(Dispatchers.IO) { mine.forEach { it.pauseAll() } }
        return paused.value
    }

    override suspend fun resumeRun(runId: String): List<DebugPauseResponse> {
        val mine = targetRuns.filterValues { it == runId }.keys
        // Unlike pauseRun, a run with no targets is not an error: nothing happens.
        runInterruptible(Dispatchers.IO) { mine.forEach { it.resumeAll() } }
        return paused.value
    }

    override suspend fun variables(frameId: String): DebugVariablesResponse =
        runInterruptible(Dispatchers.IO) { owner(frameId).variables(frameId) } ?: throw DebuggerException(410, OVER)

    override suspend fun children(ref: String, start: Int, count: Int): DebugVariablesResponse =
        runInterruptible(Dispatchers.IO) { owner(ref).children(ref, start.coerceAtLeast(0), count.coerceIn(1, PAGE)) }
            ?: throw DebuggerException(410, OVER)

    override suspend fun evaluate(frameId: String, expression: String): DebugEvaluationResponse =
        runInterruptible(Dispatchers.IO) { owner(frameId).evaluate(frameId, expression) } ?: throw DebuggerException(410, OVER)

    private suspend fun change(edit: (Map<String, Breakpoint>) -> Map<String, Breakpoint>): List<BreakpointResponse> {
        val folder = root()?.toString() ?: throw DebuggerException(409, "Open a folder to place breakpoints in it.")
        // The edit, the store and the targets are updated under one lock.
        changing.withLock {
            // Loads the folder's breakpoints from the store on first use.
            val previous = runInterruptible(Dispatchers.IO) { of(folder) }
            wanted.update { it + (folder to edit(previous)) }
            val now = wanted.value[folder]?.values.orEmpty()
            // Only targets of the open folder receive its breakpoints.
            val targets = targets.filterValues { it == folder }.keys

            runInterruptible(Dispatchers.IO) {
                // Saved while the lock is held, so saves reach the store in the order of the
                // edits.
                store.save(folder, now.toList())
                targets.forEach { it.breakpoints(now) }
            }
        }
        return runInterruptible(Dispatchers.IO) { current() }
    }

    private fun of(folder: String): Map<String, Breakpoint> {
        wanted.value[folder]?.let { return it }
        val loaded = store.load(folder).associateBy { it.key }
        // The loaded map is kept only if no edit put this folder in meanwhile, and whatever the
        // map holds is returned, so a concurrent edit is never overwritten by the stored copy.
        wanted.update { all -> if (all.containsKey(folder)) all else all + (folder to loaded) }
        return wanted.value.getValue(folder)
    }

    /** The breakpoints of the open folder as reported: verified, described and with their recordings. */
    private fun current(): List<BreakpointResponse> {
        val folder = root() ?: return emptyList()
        val folderKey = folder.toString()
        // Only the targets of the open folder are asked.
        val targets = targets.filterValues { it == folderKey }.keys
        // A breakpoint is verified when any target of the folder verified it.
        val verified = targets.flatMap { it.verified() }.toSet()
        // When two targets report an error for one key, the later one is kept.
        val failed = targets.flatMap { it.conditionErrors().entries }.associate { it.key to it.value }
        // Recordings by the breakpoint key of the line they were made at.
        val hits = kept.value.groupBy { "${it.file}:${it.line}" }

        return of(folderKey).values.sortedWith(compareBy({ it.file }, { it.line })).map { breakpoint ->
            val description = lines.describe(breakpoint.file, breakpoint.line)
            val made = hits[breakpoint.key].orEmpty()

            BreakpointResponse(
                breakpoint.file,
                breakpoint.line,
                breakpoint.hold,
                breakpoint.key in verified,
                code = description.code,
                function = description.function,
                hits = made.size,
                lastStopped = made.maxOfOrNull { it.startedAt },
                mode = breakpoint.mode,
                condition = breakpoint.condition,
                enabled = breakpoint.enabled,
                conditionError = failed[breakpoint.key],
            )
        }
    }

    /** Whether two paths name the same folder, with links resolved where they can be. */
    private fun same(a: Path, b: Path): Boolean = realOf(a) == realOf(b)


    /**
     * toRealPath fails on a path that does not exist; the absolute normalized path is compared
     * instead.
     */
    private fun realOf(path: Path): Path =
        runCatching { path.toRealPath() }.getOrElse { path.toAbsolutePath().normalize() }

    private fun relative(file: String): String {
        // "./src\\A.kt" becomes "src/A.kt". Empty, absolute and ".."-climbing paths are refused.
        val path = file.replace('\\', '/').trim().removePrefix("./")
        if (path.isEmpty() || path.startsWith("/") || path.split('/').any { it == ".." }) {
            throw DebuggerException(400, "A breakpoint goes in a file of the open folder.")
        }
        return path
    }

    override suspend fun recordings(): List<DebugRecordingResponse> = kept.value

    override suspend fun history(): List<DebugHistoryEntryResponse> {
        val folder = root()?.toString() ?: return emptyList()
        return runInterruptible(Dispatchers.IO) { history.history(folder, HISTORY) }
    }

    override suspend fun recording(id: String): DebugRecordingResponse {
        kept.value.firstOrNull { it.id == id }?.let { return it }
        val folder = root()?.toString() ?: throw DebuggerException(409, "Open a folder to play its recordings.")
        return runInterruptible(Dispatchers.IO) { history.get(folder, id) }
            ?: throw DebuggerException(404, "That recording is no longer kept.")
    }

    override suspend fun clearHistory() {
        val folder = root() ?: return
        val path = folder.toString()
        runInterruptible(Dispatchers.IO) { history.clear(path) }
        // Only recordings of runs known to belong to this folder are forgotten; those with no
        // folder recorded stay.
        kept.update { all -> all.filterNot { runFolders[it.runId] == path } }
    }

    override suspend fun detach(runId: String): List<DebugSessionResponse> {
        // A native session is ended by stopping the run.
        if (sessionState.value.any { it.runId == runId && it.runtime == "native" && it.state == ATTACHED }) {
            runner.stop(runId)
            session(runId) { it.copy(state = ENDED) }
            return sessionState.value
        }
        // Marked under the lock that attach registers under, so an attach still reaching this run
        // closes its target instead of registering it, or has registered it when it is read here.
        val targets = changing.withLock {
            detached.add(runId)
            targetRuns.filterValues { it == runId }.keys
        }
        runInterruptible(Dispatchers.IO) {
            // Forgotten before they are closed.
            targets.forEach { target ->
                this.targets.remove(target)
                targetRuns.remove(target)
                target.close()
            }
        }
        // Closed targets no longer verify anything, so breakpoint listeners are told to read
        // again.
        listener.verifiedChanged()
        session(runId) {
            it.copy(
                state = DETACHED,
                message = "Stopped debugging: the program runs on without its breakpoints. Run it again to debug it.",
            )
        }
        return sessionState.value
    }

    override suspend fun step(recordingId: String, action: StepAction): DebugRecordingResponse {
        // Each target is asked until one knows the recording.
        for (target in targets.keys) {
            // The first target that answers for the recording wins; the others are not asked.
            target.step(recordingId, action)?.let {
                return it
            }
        }
        throw DebuggerException(404, "That recording is not paused in a running program any more.")
    }

    override fun close() {
        targets.keys.forEach { it.close() }
        targets.clear()
        scope.cancel()
    }

    /** Follows the output of a run that is debugged, for where its runtimes can be attached. */
    internal inner class Follow(
        internal val run: RunResponse,
        internal val folder: Path,
        internal val cwd: Path,
        /** The definition as configured, before the debugger changed it. */
        internal val original: RunConfigurationRequest,
        override val definition: RunConfigurationRequest,
        /** The runtime that was given [socket], if any; only it is asked about the output. */
        private val direct: DebugRuntime?,
        /** The socket of [direct]; only an announcement of it is attached to. */
        internal val socket: DebugSocket?,
        notes: List<String>,
    ) : RunProbe {
        /** Splits the output into whole lines. */
        private val lines = OutputLines()

        /** The runtimes and the addresses they announced. */
        internal val announced = Channel<Pair<DebugRuntime, String>>(Channel.UNLIMITED)

        /** What the runtimes said about the debugger. */
        internal val notes: MutableSet<String> =
            ConcurrentHashMap.newKeySet<String>().apply { addAll(notes) }

        fun start() {
            scope.launch { FollowStart(this@Follow, this@DefaultDebugManager)(this) }
        }

        /** Removes the socket and its folder once the run no longer needs them. */
        fun closeSocket() {
            try {
                socket?.close()
            } catch (e: IOException) {
                System.err.println("Debugger: could not remove the socket of run ${run.id}: ${e::class.simpleName}: ${e.message}")
            }
        }

        override fun output(stream: String, text: String) {
            for (line in lines.feed(stream, text)) {
                // A run given a socket has only its direct runtime read the output; otherwise
                // every runtime reads every line.
                for (runtime in direct?.let(::listOf) ?: runtimes) {
                    when (val said = runtime.switch.announced(line)) {
                        null -> {}
                        is Announcement.Attach -> if (socket == null || said.address == socket.path.toString()) {
                            // Sending fails without error once the run ended and the channel is
                            // closed.
                            announced.trySend(runtime to said.address)
                        }
                        is Announcement.Note -> notes.add(said.text)
                    }
                }
            }
        }

        override fun ended(run: RunResponse) {
            // No address is announced after this.
            announced.close()
        }

        override suspend fun stopping() {
            // Only the targets of a run given a socket are closed from here.
            if (socket == null) return
            // Marked under the lock so an attach in progress sees the run as detached and closes
            // its target.
            val mine = changing.withLock {
                detached.add(run.id)
                targetRuns.filterValues { it == run.id }.keys
            }
            runInterruptible(Dispatchers.IO) { mine.forEach { it.close() } }
        }
    }

    internal companion object {
        const val HISTORY = 200
        const val PAGE = 500
        const val ATTACHED = "attached"
        const val ENDED = "ended"
        const val STARTING = "starting"
        const val DETACHED = "detached"
        const val OVER = "That stop is over: the program went on. Its threads, frames and values are read again when it stops."
        const val NEVER = "The program never said where to attach. Debug works for programs on the JVM (keeping JAVA_TOOL_OPTIONS), Node (keeping NODE_OPTIONS), Python (keeping PYTHONPATH), Go through `go run`, Rust through `cargo run`, and native executables started directly from this workspace."

        /** The run states in which a run is still going. */
        val RUNNING = setOf("starting", "running", "stopping")
    }
}

private val DebugClock: () -> Long = { System.currentTimeMillis() }
