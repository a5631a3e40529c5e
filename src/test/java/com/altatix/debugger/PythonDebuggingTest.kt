/*
 * Debugs a Python program through the manager with debugpy, and checks the note a session ends
 * with when the Python used lacks debugpy. The first test stops inside a loop that ends only once
 * the test sets going to False. It then follows two exceptions, the second raised only after
 * numbers is emptied through the debugger. then acts on a pause and takes the next stop whose id
 * differs, and at gives the top frame's function and line.
 */
package com.altatix.debugger

import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DebugPauseResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PythonDebuggingTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun aPythonProgramIsDebuggedThroughTheManager() = runBlocking {
        Files.writeString(folder.resolve("main.py"), PROGRAM)
        Debugging(folder, RunLaunch(executable = "/usr/bin/python3", args = listOf("main.py"))).use { debugging ->
            val manager = debugging.manager
            // Each action is followed by the next stop, told apart from the one acted on by its id.
            suspend fun DebugPauseResponse.then(action: StepAction): DebugPauseResponse {
                manager.control(pauseId, action)
                return debugging.pause { it.pauseId != pauseId }
            }
            fun DebugPauseResponse.at() = frames[0].name to frames[0].line

            manager.setBreakpoints("main.py", listOf(11))
            debugging.start()
            assertEquals("python", debugging.session("attached").runtime)
            var pause = debugging.pause()
            assertEquals("breakpoint", pause.kind)
            assertEquals("main" to 11, pause.at())
            assertTrue(manager.breakpoints().single().verified)

            val top = pause.frames[0].id
            val numbers = manager.variables(top).variables.single { it.name == "numbers" }
            assertEquals("[1, 2, 3]", numbers.value)
            // The list's children hold more than its items, so only the entries named by digits,
            // its indices, are kept.
            val items = manager.children(numbers.ref!!, 0, 10).variables.filter { it.name.all(Char::isDigit) }
            assertEquals(listOf("1", "2", "3"), items.map { it.value })
            // numbers[1] is 2, so 2 * 10 = 20.
            assertEquals("20", manager.evaluate(top, "numbers[1] * 10").value?.value)

            pause = pause.then(StepAction.INTO)
            assertEquals("add" to 4, pause.at())
            pause = pause.then(StepAction.OVER)
            assertEquals("add" to 5, pause.at())
            pause = pause.then(StepAction.OUT)
            assertEquals("main" to 11, pause.at())
            pause = pause.then(StepAction.RESUME)
            // The loop repeats, so resuming reaches the same breakpoint on its next pass.
            assertEquals("breakpoint", pause.kind)
            manager.runTo(pause.pauseId, "main.py", 12)
            // The predicate reads pause before the assignment finishes, so it compares against the
            // stop that runTo acted on.
            pause = debugging.pause { it.pauseId != pause.pauseId }
            assertEquals("main" to 12, pause.at())

            // Muted, the breakpoint is taken back from debugpy, so only the asked-for pause stops the loop.
            manager.mute(true)
            assertFalse(manager.breakpoints().single().verified)
            manager.control(pause.pauseId, StepAction.RESUME)
            // Once muted the loop never stops by itself, so this request gives the only stop.
            manager.pauseRun(pause.runId)
            pause = debugging.pause { it.pauseId != pause.pauseId }
            assertEquals("pause", pause.kind)
            manager.mute(false)

            // The requested pause may land inside time.sleep, so main's frame is looked up instead
            // of being taken from the top.
            val going = manager.variables(pause.frames.first { it.name == "main" }.id).variables.single { it.name == "going" }
            // A blank value is refused with status 400.
            assertEquals(400, assertThrows(DebuggerException::class.java) { runBlocking { manager.setValue(going.setter!!, " ") } }.status)
            // With going False, the loop ends after its current pass.
            assertEquals("False", manager.setValue(going.setter!!, "False").value?.value)
            manager.setBreakpoints("main.py", emptyList())
            manager.exceptions(ExceptionBreaks(caught = true, uncaught = true))
            pause = pause.then(StepAction.RESUME)
            assertEquals("exception" to "ValueError: caught one", pause.kind to pause.message)
            assertEquals("main" to 14, pause.at())

            manager.exceptions(ExceptionBreaks(uncaught = true))
            val left = manager.variables(pause.frames[0].id).variables.single { it.name == "numbers" }
            manager.setValue(left.setter!!, "[]")
            pause = pause.then(StepAction.RESUME)
            assertEquals("exception", pause.kind)
            assertTrue(pause.message!!.startsWith("RuntimeError"), pause.message)
            assertEquals("main" to 19, pause.at())

            assertEquals("detached", manager.detach(pause.runId).single().state)
        }
    }

    @Test
    fun aPythonWithoutDebugpyGivesTheSessionTheMissingNote() = runBlocking {
        // A virtual environment sees none of the packages of the Python it was made from, debugpy among them.
        ProcessBuilder("/usr/bin/python3", "-m", "venv", "--without-pip", "bare").directory(folder.toFile()).start().waitFor()
        Files.writeString(folder.resolve("main.py"), "print('hello')\n")
        // The launch runs bare/bin/python, the interpreter of the environment just made in folder.
        Debugging(folder, RunLaunch(executable = "bare/bin/python", args = listOf("main.py"))).use { debugging ->
            debugging.start()
            // orEmpty turns a missing message into "", so the check fails on an empty note instead
            // of a null.
            val note = debugging.session("ended").message.orEmpty()
            assertTrue(note.startsWith("Python is debugged with debugpy, which this program's Python does not have."), note)
        }
    }

    private companion object {
        val PROGRAM = """
            import time

            def add(a, b):
                total = a + b
                return total

            def main():
                numbers = [1, 2, 3]
                going = True
                while going:
                    result = add(numbers[0], 5)
                    time.sleep(0.05)
                try:
                    raise ValueError("caught one")
                except ValueError:
                    pass
                while numbers:
                    time.sleep(0.05)
                raise RuntimeError("not caught")

            main()
        """.trimIndent() + "\n"
    }
}
