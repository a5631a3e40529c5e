/*
 * Drives a Java program through one whole debugging session and checks each stop that the manager
 * reports. compiledJava writes and compiles the source, and Debugging launches it. The test and
 * the program take turns through marker files in the temporary folder: the program polls for "go",
 * "mute" and "end" and writes "looped", so each phase starts only after the test has set what it
 * needs. Stops are picked by their kind, or by a pause id that differs from the last one. Every
 * action names the current pauseId, and an id whose stop has passed is refused.
 */
package com.altatix.debugger

import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DebugPauseResponse
import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JvmDebuggingTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun debugsAJavaProgramFromStartToItsEnd() = runBlocking {
        Debugging(folder, compiledJava(folder, "Main", MAIN)).use { debugging ->
            val manager = debugging.manager
            manager.setBreakpoints("Main.java", listOf(16))
            // start answers with the run's state before any debugger has attached; the session
            // reaches "attached" separately.
            assertEquals("starting", debugging.start().state)
            val session = debugging.session("attached")
            assertEquals("jvm", session.runtime)
            withTimeout(60_000) { manager.breakpointChanges.first { it.single().verified } }

            folder.resolve("go").createFile()
            var pause = debugging.pause { it.kind == "breakpoint" }
            assertEquals("Main.main:16", where(pause))
            val numbers = manager.variables(pause.frames[0].id).variables.single { it.name == "numbers" }
            // Children are asked for from index 0, at most 10, and come back as the three element
            // values.
            assertEquals(listOf("1", "2", "3"), manager.children(numbers.ref!!, 0, 10).variables.map { it.value })

            val first = pause.pauseId
            for ((action, expected) in listOf(StepAction.INTO to "Main.twice:5", StepAction.OVER to "Main.twice:6", StepAction.OUT to "Main.main:16")) {
                pause = next(debugging, pause) { manager.control(it, action) }
                assertEquals(expected, where(pause))
            }
            // The first stop is over: its id answers 410.
            assertEquals(410, assertThrows(DebuggerException::class.java) { runBlocking { manager.control(first, StepAction.RESUME) } }.status)

            pause = next(debugging, pause) { manager.runTo(it, "Main.java", 18) }
            assertEquals("step" to "Main.main:18", pause.kind to where(pause))
            manager.exceptions(ExceptionBreaks(caught = true, uncaught = true))
            pause = next(debugging, pause) { manager.control(it, StepAction.RESUME) }
            assertEquals("exception" to "IllegalStateException: caught", pause.kind to pause.message)

            manager.control(pause.pauseId, StepAction.RESUME)
            // After the resume the program sits in await("mute"), so the asked-for pause finds the
            // main thread there.
            manager.pauseRun(session.runId)
            assertEquals("main", debugging.pause { it.kind == "pause" }.thread)
            manager.resumeRun(session.runId)
            // The paused flow turns empty once no stop remains, which shows that the resume took
            // effect before muting.
            withTimeout(60_000) { manager.paused.first { it.isEmpty() } }

            // Muted, neither the breakpoint in twice nor anything else stops the loop.
            manager.mute(true)
            manager.setBreakpoints("Main.java", listOf(5, 16))
            folder.resolve("mute").createFile()
            withTimeout(60_000) { while (!folder.resolve("looped").exists()) delay(50) }
            assertTrue(manager.paused.value.isEmpty())
            manager.mute(false)
            folder.resolve("end").createFile()
            pause = debugging.pause { it.kind == "exception" }
            // total is 4 after twice(2) and 5 after the increment, and the loop adds twice(0) +
            // twice(1) + twice(2) = 6, which gives 11.
            assertEquals("IllegalStateException: uncaught 11", pause.message)

            manager.control(pause.pauseId, StepAction.RESUME)
            assertEquals(session.runId, debugging.session("ended").runId)
        }
        // An unknown action name is refused with status 400, without any session.
        assertEquals(400, assertThrows(DebuggerException::class.java) { StepAction.of("sideways") }.status)
    }

    /**
     * Formats the top frame as name:line so it compares as one string.
     */
    private fun where(pause: DebugPauseResponse) = pause.frames[0].let { "${it.name}:${it.line}" }

    /** The stop that follows [pause] once [act] has let it go. */
    private suspend fun next(debugging: Debugging, pause: DebugPauseResponse, act: suspend (String) -> Unit): DebugPauseResponse {
        // The id of the stop just acted on is what tells the new stop apart.
        act(pause.pauseId)
        return debugging.pause { it.pauseId != pause.pauseId }
    }

    private companion object {
        const val MAIN = """import java.io.File;

public class Main {
    static int twice(int x) {
        int y = x * 2;
        return y;
    }

    static void await(String name) throws Exception {
        while (!new File(name).exists()) Thread.sleep(20);
    }

    public static void main(String[] args) throws Exception {
        await("go");
        int[] numbers = {1, 2, 3};
        int total = twice(numbers[1]);
        total += 1;
        System.out.println("total " + total);
        try { throw new IllegalStateException("caught"); } catch (IllegalStateException e) { }
        await("mute");
        for (int i = 0; i < 3; i++) total += twice(i);
        new File("looped").createNewFile();
        await("end");
        throw new IllegalStateException("uncaught " + total);
    }
}
"""
    }
}

/** Writes [source] as [name].java in [folder], compiles it with its variables' names, and gives the launch that runs it. */
internal fun compiledJava(folder: Path, name: String, source: String): RunLaunch {
    folder.resolve("$name.java").writeText(source)
    val javac = ProcessBuilder("javac", "-g", "$name.java").directory(folder.toFile()).inheritIO().start()
    // A failed compile fails the test here rather than at launch.
    assertEquals(0, javac.waitFor())
    // -cp . finds Main.class only when the program runs in folder, where javac wrote it.
    return RunLaunch(executable = "java", args = listOf("-cp", ".", name))
}
