/*
 * Tests DefaultRunner with one configuration, app, rooted at the temp folder, and one registered
 * instrument whose probe is a Recorder. The probe's own definition is what gets launched: the
 * configured commands are echo or false, yet the output comes from the probe. The Recorder keeps
 * the output and endings in order. It also lets a test wait for the end and act while the run is
 * stopping.
 */
package com.altatix.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.runner.instrument.RunInstrument
import com.altatix.runner.instrument.RunProbe
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DefaultRunnerTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun theProbesDefinitionRunsInItsFolderWithBothEnvironments() = runBlocking {
        Files.createDirectory(root.resolve("inner"))
        // ${'$'} keeps the dollar signs for the shell, which then expands both variables and the
        // folder name.
        val command = """echo "probed ${'$'}FROM_DEFINITION ${'$'}FROM_START ${'$'}(basename "${'$'}PWD")""""
        val probe = Recorder(shell(command, cwd = "inner", env = mapOf("FROM_DEFINITION" to "a")))
        val runner = runner(shell("echo configured"), probe)

        // FROM_START comes from the start call and FROM_DEFINITION from the probe's definition.
        // The run's folder is inner under the root, which gives the output probed a b inner.
        runner.startWith("app", mapOf("FROM_START" to "b"), BUSY)
        probe.awaitEnd()

        assertEquals("probed a b inner\n", probe.text("stdout"))
    }

    @Test
    fun endedComesOnceAfterAllOutputOfBothStreams() = runBlocking {
        // A bare "sh" is found in the run's PATH.
        val script = "for i in 1 2 3; do echo out${'$'}i; echo err${'$'}i >&2; done; exit 3"
        val probe = Recorder(exec("sh", "-c", script))
        val runner = runner(exec("false"), probe)

        val run = runner.startWith("app", emptyMap(), BUSY)
        val ended = probe.awaitEnd()

        // startWith returns while the program is still running; its end arrives only through the
        // probe.
        assertEquals("running", run.state)
        assertEquals("out1\nout2\nout3\n", probe.text("stdout"))
        assertEquals("err1\nerr2\nerr3\n", probe.text("stderr"))
        // ended is heard once, and after every output line of both streams.
        assertEquals(listOf("ended"), probe.events.filter { it == "ended" })
        assertEquals("ended", probe.events.last())
        // The script's exit code 3 is kept together with the exited state.
        assertEquals("exited" to 3, ended.state to ended.exitCode)
        assertEquals(ended, runner.runs.value.single())
    }

    @Test
    fun stopAwaitsTheProbeBeforeEndingTheProcessAndItsChildren() = runBlocking {
        // lateinit because the stopping callback reads the runner, which is built after the probe.
        lateinit var runner: DefaultRunner
        val ticksWhileStopping = mutableListOf<Int>()
        // The background sleep holds the output open: the run only ends if the children are ended too.
        val probe = Recorder(shell("sleep 30 & while true; do echo tick; sleep 0.05; done")) { probe ->
            assertEquals("stopping", runner.runs.value.single().state)
            // Ticks are counted before and after a 300 ms wait. More ticks afterwards show the
            // program still runs while stopping is awaited.
            ticksWhileStopping += probe.ticks()
            delay(300)
            ticksWhileStopping += probe.ticks()
            assertTrue(probe.events.none { it == "ended" })
        }
        runner = runner(shell("echo configured"), probe)

        val run = runner.startWith("app", emptyMap(), BUSY)
        // Stop is asked for only after the first tick, so the loop is already running.
        withTimeout(10.seconds) { while (probe.ticks() == 0) delay(20) }
        runner.stop(run.id)

        assertTrue(ticksWhileStopping[1] > ticksWhileStopping[0], "the program ran on while its probe stopped: $ticksWhileStopping")
        // The run ends as stopped, and only once, even though the background sleep holds the
        // output open.
        assertEquals(listOf("stopped"), probe.endings.map { it.state })
        assertEquals("stopped", runner.runs.value.single().state)
    }

    @Test
    fun aProgramThatCannotStartFailsTheRun() = runBlocking {
        val probe = Recorder(exec("no-such-program-anywhere"))
        val runner = runner(shell("echo configured"), probe)

        val run = runner.startWith("app", emptyMap(), BUSY)

        // A program that cannot be found fails the run at once, and the reason is written to the
        // probe's stderr.
        assertEquals("failed", run.state)
        assertTrue(probe.text("stderr").contains("no-such-program-anywhere"), probe.text("stderr"))
        assertEquals(listOf("failed"), probe.endings.map { it.state })
        // A configuration name that was never given fails with 404.
        val gone = assertThrows(RunnerException::class.java) { runBlocking { runner.startWith("gone", emptyMap(), BUSY) } }
        assertEquals(404, gone.status)
    }

    /**
     * The configured definition is stored in the configuration, but the launch comes from the
     * probe the instrument returns.
     */
    private fun runner(configured: RunConfigurationRequest, probe: RunProbe): DefaultRunner =
        DefaultRunner(listOf(RunConfigurationResponse("app", root.toString(), configured))).apply {
            register(object : RunInstrument {
                override fun begin(configuration: RunConfigurationResponse, run: RunResponse): RunProbe = probe
            })
        }

    private fun shell(command: String, cwd: String = ".", env: Map<String, String> = emptyMap()) =
        RunConfigurationRequest("app", cwd, env, RunLaunch(mode = "shell", command = command), attachDebugger = false)

    private fun exec(executable: String, vararg args: String) =
        RunConfigurationRequest("app", ".", emptyMap(), RunLaunch(executable = executable, args = args.toList()), attachDebugger = false)

    /** Records what it hears, in order; the output as "stream:text", the end as "ended". */
    private class Recorder(
        override val definition: RunConfigurationRequest,
        private val onStopping: suspend (Recorder) -> Unit = {},
    ) : RunProbe {
        // CopyOnWriteArrayList lets the test iterate over entries while more are still being
        // added.
        val events = CopyOnWriteArrayList<String>()
        val endings = CopyOnWriteArrayList<RunResponse>()
        // Completed by the first ended call; later completions are ignored.
        private val end = CompletableDeferred<RunResponse>()

        override fun output(stream: String, text: String) {
            events += "$stream:$text"
        }

        override fun ended(run: RunResponse) {
            events += "ended"
            endings += run
            end.complete(run)
        }

        override suspend fun stopping() = onStopping(this)

        // Waits at most 10 seconds for the end.
        suspend fun awaitEnd(): RunResponse = withTimeout(10.seconds) { end.await() }

        // Joins one stream's outputs in arrival order, with the stream prefix removed.
        fun text(stream: String): String =
            events.filter { it.startsWith("$stream:") }.joinToString("") { it.removePrefix("$stream:") }

        // Counts the ticks printed to stdout so far.
        fun ticks(): Int = Regex("tick").findAll(text("stdout")).count()
    }

    private companion object {
        const val BUSY = "busy"
    }
}
