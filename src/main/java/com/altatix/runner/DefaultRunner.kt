/*
 * Starts saved configurations as local processes and tracks every run in one state flow. startWith
 * asks the instruments for a probe, builds the command, connects the process in a per-run scope
 * and launches follow. follow feeds all output through one channel to the probe and then records
 * the final state. stop moves a run to stopping, lets the probe react, kills the process and waits
 * for follow to finish. The live map and the run flow are shared by these paths.
 */
package com.altatix.runner

import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessConnection
import com.altatix.process.ProcessSpec
import com.altatix.runner.instrument.RunInstrument
import com.altatix.runner.instrument.RunProbe
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the saved configurations it is given as processes on this machine, and lets the registered
 * instruments change what a run starts and follow it.
 */
class DefaultRunner(
    /** The saved configurations, each with the folder it belongs to. */
    private val saved: List<RunConfigurationResponse>,
    /** The environment every run starts from, under its definition's and the one it is started with. */
    private val inherited: Map<String, String> = System.getenv(),
) : Runner {
    /**
     * The inherited environment is given to the processes too, so a run sees it beneath its own
     * variables.
     */
    private val processes = LocalProcesses(inherited)

    /**
     * A failing run does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val instruments = CopyOnWriteArrayList<RunInstrument>()

    /** The runs whose process was started and has not ended yet, by run id. */
    private val live = ConcurrentHashMap<String, Live>()

    /**
     * Runs are kept newest first, and every change goes through kept, so the list holds all going
     * runs and a bounded tail of ended ones.
     */
    private val runState = MutableStateFlow<List<RunResponse>>(emptyList())
    override val runs: StateFlow<List<RunResponse>> = runState.asStateFlow()

    override fun register(instrument: RunInstrument) {
        instruments.add(instrument)
    }

    /**
     * Resolving real paths touches the file system, so it runs interruptibly on the IO pool.
     */
    override suspend fun configurations(folder: Path): List<RunConfigurationResponse> =
        runInterruptible(Dispatchers.IO) { saved.filter { same(Path.of(it.root), folder) } }

    override suspend fun startWith(configurationId: String, env: Map<String, String>, busy: String): RunResponse {
        val configuration = saved.firstOrNull { it.id == configurationId }
            ?: throw RunnerException(404, "That runner is gone.")
        // A run still stopping may still hold what a new one needs, such as a port.
        if (runState.value.any { it.configurationId == configurationId && it.state == STOPPING }) {
            // The busy text comes from the caller, so the 409 message suits the place that started
            // the run.
            throw RunnerException(409, busy)
        }

        val run = RunResponse(UUID.randomUUID().toString(), configurationId, configuration.definition.name, STARTING)
        // The new run is listed as starting before any instrument or process work, so watchers see
        // it even if it then fails.
        runState.update { kept(listOf(run) + it) }
        // The instruments are asked before the process starts, since a probe's definition is what
        // it starts.
        val probe = begin(configuration, run)
        // A probe may replace the definition wholesale; without one, the saved definition runs as
        // it is.
        val definition = probe?.definition ?: configuration.definition
        // Variables passed at start win over the definition's own, and both lie over the inherited
        // ones.
        val environment = definition.env + env
        // A root of /p with the cwd "sub/../x" gives /p/x; an absolute cwd replaces the root
        // entirely.
        val cwd = Path.of(configuration.root).resolve(definition.cwd).normalize()

        // The run's own scope: its process is killed when it ends.
        val runScope = CoroutineScope(SupervisorJob(scope.coroutineContext.job) + Dispatchers.IO)
        val connection = try {
            val command = command(definition.launch, cwd, inherited + environment)
            // Only the run's own variables are passed here; LocalProcesses lays them over the
            // inherited environment itself.
            processes.connect(ProcessSpec(command, cwd, environment), runScope)
        } catch (e: IOException) {
            // No process started, so the scope is cancelled at once and the run is recorded as
            // failed rather than thrown.
            runScope.cancel()
            return failed(run, probe, "${e.message}\n")
        }

        val started = run.copy(state = RUNNING)
        val following = Live(started, probe, connection, runScope)
        live[run.id] = following
        // live is filled first, so a stop may already have marked the run stopping; that state is
        // kept rather than overwritten with running.
        change(run.id) { if (it.state == STARTING) started else it }
        runScope.launch { follow(following) }
        return started
    }

    override suspend fun output(runId: String, stream: String, text: String) {
        // Sent after the run ended, it is dropped: the probe heard its end already.
        live[runId]?.pieces?.trySend(stream to text)
    }

    override suspend fun stop(runId: String) {
        val run = live[runId] ?: return
        // A second stop of the same run only waits for its end.
        if (run.stopping.compareAndSet(false, true)) {
            // Only a going run is moved to stopping; one that has already ended keeps its end
            // state.
            change(runId) { if (it.state in GOING) it.copy(state = STOPPING) else it }
            // Heard before any signal: a probe may need the program still alive to let go of it.
            run.probe?.let { probe ->
                try {
                    // The probe gets five seconds; a timeout gives null and the kill goes ahead.
                    withTimeoutOrNull(STOPPING_WAIT) { probe.stopping() }
                } catch (e: CancellationException) {
                    // Killed even so, since a later stop of this run only waits for its end.
                    run.connection.kill()
                    throw e
                } catch (e: Exception) {
                    System.err.println("Runner: the probe of run $runId failed while it stopped: ${e::class.simpleName}: ${e.message}")
                }
            }
            run.connection.kill()
        }
        // A run that outlives the wait stays "stopping", and a new start of it answers busy.
        withTimeoutOrNull(ENDING_WAIT) { run.over.await() }
    }

    override suspend fun stopAll(configurationId: String) {
        coroutineScope {
            // Each stop is launched concurrently, and coroutineScope returns only after all of
            // them do, so the call lasts about as long as the slowest stop.
            live.values.filter { it.run.configurationId == configurationId }.forEach { launch { stop(it.run.id) } }
        }
    }

    /** Offers [run] to every instrument; the first probe returned follows it. */
    private fun begin(configuration: RunConfigurationResponse, run: RunResponse): RunProbe? {
        var probe: RunProbe? = null
        // Every run here is of a saved configuration, so instruments that take only those are
        // offered all of them.
        for (instrument in instruments) {
            // Every instrument is asked, even after a probe is found, so all of them see the run
            // begin; an instrument that throws counts as offering none.
            val offered = try {
                instrument.begin(configuration, run)
            } catch (e: Exception) {
                System.err.println("Runner: an instrument failed to begin run ${run.id}: ${e::class.simpleName}: ${e.message}")
                null
            }
            // Only the first non-null probe is kept.
            if (probe == null) probe = offered
        }
        return probe
    }

    /** The program and its arguments for [launch], in [cwd] with [environment]. */
    private fun command(launch: RunLaunch, cwd: Path, environment: Map<String, String>): List<String> =
        when (launch.mode) {
            "exec" -> {
                // An IOException here reaches the catch in startWith, which turns a bad definition
                // into a failed run rather than a thrown error.
                val executable = launch.executable?.takeIf(String::isNotBlank)
                    ?: throw IOException("The run configuration names no program to run.")
                // The PATH searched is the one in the run's full environment, inherited plus its
                // own.
                listOf(program(executable, cwd, environment["PATH"].orEmpty())) + launch.args
            }
            "shell" -> {
                val command = launch.command ?: throw IOException("The run configuration names no command to run.")
                // Shell mode runs SHELL, or /bin/sh when SHELL is unset or blank, with -c and the
                // whole command as a single argument.
                listOf(environment["SHELL"]?.takeIf(String::isNotBlank) ?: "/bin/sh", "-c", command)
            }
            else -> throw IOException("The run configuration has an unknown launch mode \"${launch.mode}\".")
        }

    /**
     * A bare name is looked up in the run's [path] here, because ProcessBuilder would look in the
     * PATH this JVM started with.
     */
    private fun program(executable: String, cwd: Path, path: String): String {
        // A name containing a slash is treated as a path, so ./bin/app in /p runs /p/bin/app, with
        // no check that the file exists.
        if ('/' in executable) return cwd.resolve(executable).normalize().toString()
        // Relative PATH entries are resolved against the run's folder, empty entries are skipped,
        // and the first regular executable file found wins.
        return path.split(File.pathSeparator)
            .filter(String::isNotEmpty)
            .map { cwd.resolve(it).resolve(executable) }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
            ?.toString()
            ?: throw IOException("Cannot run program \"$executable\": it is in no folder of the PATH.")
    }

    /**
     * Hands the output to the probe one piece at a time, then ends the run once both streams are
     * drained and the process exited.
     */
    private suspend fun follow(run: Live) {
        val connection = run.connection
        coroutineScope {
            // Each stream's chunks are tagged with its name and put into the one pieces channel,
            // so the output keeps the order it was pumped in.
            val pumps = listOf(STDOUT to connection.receive(), STDERR to connection.errors()).map { (stream, output) ->
                launch { output.text().collect { run.pieces.send(stream to it) } }
            }
            launch {
                pumps.joinAll()
                // The channel is closed only after both pumps have drained and the process has
                // exited; that ends the reading loop below and lets coroutineScope return.
                connection.exitCode()
                run.pieces.close()
            }
            // One reader: a probe need not take output from two threads at once.
            for ((stream, text) in run.pieces) run.probe?.output(stream, text)
        }
        // A stop request picks stopped over exited; exitCode answers at once here, since the
        // process has already exited.
        val ended = run.run.copy(state = if (run.stopping.get()) STOPPED else EXITED, exitCode = connection.exitCode())
        change(ended.id) { ended }
        // The run is removed only after its end state is published, so output arriving from now on
        // finds no live run and is dropped.
        live.remove(ended.id)
        run.probe?.ended(ended)
        // Completing over releases any stop that is waiting for this run.
        run.over.complete(Unit)
        // The run's scope is cancelled last, which ends its exit watcher; the process is already
        // gone.
        run.scope.cancel()
    }

    /** Ends a run whose process could not start, telling its probe why on stderr. */
    private fun failed(run: RunResponse, probe: RunProbe?, note: String): RunResponse {
        // The probe hears the reason as stderr output before it is told the run ended; the run is
        // never put in live.
        probe?.output(STDERR, note)
        val ended = run.copy(state = FAILED)
        change(run.id) { ended }
        probe?.ended(ended)
        return ended
    }

    private fun change(runId: String, edit: (RunResponse) -> RunResponse) {
        // Every edit goes through update, so concurrent changes from follow, stop and startWith
        // are applied atomically.
        runState.update { runs -> kept(runs.map { if (it.id == runId) edit(it) else it }) }
    }

    /** Every run still going, and the newest [ENDED_KEPT] of those that ended. */
    private fun kept(runs: List<RunResponse>): List<RunResponse> {
        var ended = 0
        // The counter rises only for runs that are not going, because || stops at the first true.
        // With the list newest first, 25 ended runs and one running run keep the running one and
        // the newest 20 ended ones.
        return runs.filter { it.state in GOING || ended++ < ENDED_KEPT }
    }

    /** Whether two paths name the same folder, with links resolved where they can be. */
    private fun same(a: Path, b: Path): Boolean = realOf(a) == realOf(b)

    /**
     * A path that cannot be resolved, such as one that does not exist, is compared in its absolute
     * normalized form.
     */
    private fun realOf(path: Path): Path =
        runCatching { path.toRealPath() }.getOrElse { path.toAbsolutePath().normalize() }

    /** A run whose process is going, with what follows it. */
    private class Live(
        val run: RunResponse,
        val probe: RunProbe?,
        val connection: ProcessConnection,
        val scope: CoroutineScope,
    ) {
        /** The output as stream and text, in the order it is handed to the probe. */
        val pieces = Channel<Pair<String, String>>(Channel.UNLIMITED)
        val stopping = AtomicBoolean(false)

        /** Completed once the probe heard the end. */
        val over = CompletableDeferred<Unit>()
    }

    private companion object {
        const val STARTING = "starting"
        const val RUNNING = "running"
        const val STOPPING = "stopping"
        const val EXITED = "exited"
        const val STOPPED = "stopped"
        const val FAILED = "failed"
        const val STDOUT = "stdout"
        const val STDERR = "stderr"
        const val ENDED_KEPT = 20

        /** The states in which a run is still going. */
        val GOING = setOf(STARTING, RUNNING, STOPPING)
        /**
         * A stop waits up to STOPPING_WAIT for the probe, then up to ENDING_WAIT for the run's
         * end.
         */
        val STOPPING_WAIT = 5.seconds
        val ENDING_WAIT = 5.seconds
    }
}
