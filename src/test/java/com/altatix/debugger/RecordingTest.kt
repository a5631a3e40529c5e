package com.altatix.debugger

import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DebugRecordingResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RecordingTest {
    @TempDir
    lateinit var folder: Path

    /** Writes and compiles the program, whose main waits for the file `go` before calling [compute]. */
    private fun debugging(): Debugging = Debugging(
        folder,
        compiledJava(
            folder,
            "Main",
            """
            public class Main {
                static int compute(int n) throws Exception {
                    int total = 0;
                    Thread.sleep(n * 300);
                    for (int i = 1; i <= n; i++) total += i;
                    return total * 2 + 30;
                }
                public static void main(String[] args) throws Exception {
                    while (!java.nio.file.Files.exists(java.nio.file.Path.of("go"))) Thread.sleep(50);
                    System.out.println(compute(3));
                }
            }
            """.trimIndent(),
        ),
    )

    /**
     * Starts the run and, once the breakpoint at line 3 is placed, lets main call compute; answers the
     * first recording that reaches [state].
     */
    private suspend fun Debugging.recorded(state: String): DebugRecordingResponse = coroutineScope {
        // Started undispatched, so the collection of recordingChanges is already under way before
        // start runs and the wanted state cannot pass unseen.
        val change = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(60_000) { manager.recordingChanges.first { it.state == state } }
        }
        start()
        session("attached")
        withTimeout(60_000) { manager.breakpointChanges.first { all -> all.any { it.line == 3 && it.verified } } }
        Files.createFile(folder.resolve("go"))
        change.await()
    }

    /** The status a call fails with. */
    private suspend fun status(call: suspend () -> Unit): Int? =
        try { call(); null } catch (e: DebuggerException) { e.status }

    @Test
    fun `a walk breakpoint records the call, and its history is read back by a new manager`() = runBlocking {
        val recording = debugging().use { debugging ->
            val manager = debugging.manager
            manager.options("Main.java", 3, "walk", null, null)
            val recording = debugging.recorded("recorded")
            assertEquals(listOf(3, 4, 5, 6, 6), recording.stops.map { it.line })
            assertEquals("42", recording.stops.last().returned)
            // On the return line the sum has changed, and n has not.
            assertEquals(mapOf("n" to false, "total" to true), recording.stops[3].values.associate { it.name to it.changed })
            // The first stop's stack lists the innermost frame first: compute, then the main that
            // called it.
            assertEquals(listOf("Main.compute", "Main.main"), recording.stops.first().stack.map { it.function })
            assertEquals(recording, manager.recordings().first())
            val breakpoint = manager.breakpoints().single()
            // One pass through compute gives one hit, and the breakpoint's last stop time is the
            // recording's start.
            assertEquals(1, breakpoint.hits)
            assertEquals(recording.startedAt, breakpoint.lastStopped)
            // Kept away from the thread that made it, so the history is waited for.
            withTimeout(30_000) { while (manager.history().none { it.id == recording.id }) delay(100) }
            recording
        }
        // A second Debugging on the same folder, with only a java launch, still lists the earlier
        // recording. So the history outlives the manager that wrote it, and its outcome is phrased
        // from the returned 42.
        Debugging(folder, RunLaunch(executable = "java")).use { again ->
            val entry = again.manager.history().single()
            assertEquals("returns 42", entry.outcome)
            assertEquals(recording, again.manager.recording(recording.id))
            again.manager.clearHistory()
            assertEquals(emptyList<Any>(), again.manager.history())
        }
    }

    @Test
    fun `a held recording waits on each line, steps one line at a time and is let go`() = runBlocking {
        debugging().use { debugging ->
            val manager = debugging.manager
            manager.hold("Main.java", 3, true)
            val held = debugging.recorded("held")
            assertEquals(listOf(3), held.stops.map { it.line })
            // Each OVER step answers the recording with one more stop appended.
            val stepped = manager.step(held.id, StepAction.OVER)
            assertEquals(listOf(3, 4), stepped.stops.map { it.line })
            // The step over the sleep is still pending when the second one asks.
            val pending = async(start = CoroutineStart.UNDISPATCHED) { manager.step(held.id, StepAction.OVER) }
            // A second step asked while one is still pending is refused with 409 rather than
            // queued.
            assertEquals(409, status { manager.step(held.id, StepAction.INTO) })
            assertEquals(listOf(3, 4, 5), pending.await().stops.map { it.line })
            // An id that names no recording fails with 404.
            assertEquals(404, status { manager.step("no-such-recording", StepAction.OVER) })
            // RESUME lets the program run on and leaves the recording released.
            assertEquals("released", manager.step(held.id, StepAction.RESUME).state)
        }
    }
}
