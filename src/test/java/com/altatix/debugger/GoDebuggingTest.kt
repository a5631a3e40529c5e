/*
 * Runs a real Go program through the manager from start to finish. A module with main.go is
 * written to a temporary folder and run with `go run .`. The test covers a breakpoint hit, locals,
 * struct and slice children, setting a value, evaluation, stepping, run-to-line, muting with a
 * manual pause, caught and uncaught panic breaks, the session ending, and detaching. Each wait
 * after an action asks for a pause id other than the last one, so the old pause is not taken for
 * the new one.
 */
package com.altatix.debugger

import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DebugPauseResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GoDebuggingTest {

    @Test
    fun aGoRunIsDebuggedThroughDelve(@TempDir folder: Path) = runBlocking {
        Files.writeString(folder.resolve("go.mod"), "module example.com/app\n\ngo 1.19\n")
        Files.writeString(folder.resolve("main.go"), PROGRAM)
        // The build cache is kept between runs, where the test can write it.
        val cache = Path.of(System.getProperty("java.io.tmpdir"), "altatix-go-cache").toString()
        Debugging(folder, RunLaunch(executable = "go", args = listOf("run", ".")), mapOf("GOCACHE" to cache)).use { debugging ->
            val manager = debugging.manager
            manager.setBreakpoints("main.go", listOf(25))
            val run = debugging.start()
            // The wait is raised to 180 s because `go run` builds the program before it starts.
            assertEquals("go", debugging.session("attached", 180).runtime)

            val hit = debugging.pause { it.kind == "breakpoint" }
            assertEquals("main.go" to 25, hit.frames.first().let { it.file to it.line })
            assertTrue(manager.breakpoints().single().verified)
            val top = hit.frames.first().id
            val locals = manager.variables(top).variables.associateBy { it.name }
            // p's children are its fields X and Y; the ref is asserted non-null because a struct
            // has children.
            val point = manager.children(locals.getValue("p").ref!!, 0, 10).variables.associateBy { it.name }
            assertEquals("1", point.getValue("X").value)
            assertEquals(listOf("3", "4", "5"), manager.children(locals.getValue("values").ref!!, 0, 10).variables.map { it.value })
            // p.X becomes 5, so the next check gives 5 × 2 = 10.
            manager.setValue(point.getValue("X").setter!!, "5")
            assertEquals("10", manager.evaluate(top, "p.X * 2").value?.value)

            // Into double, out to the line that called it, then over it.
            var pause = step(debugging, hit, StepAction.INTO)
            assertEquals("main.double", pause.frames.first().name)
            pause = step(debugging, pause, StepAction.OUT)
            pause = step(debugging, pause, StepAction.OVER)
            assertEquals(26, pause.frames.first().line)
            // total is double(5) + len(values) = 10 + 3 = 13, which shows the value set earlier
            // was used.
            assertEquals("13", manager.evaluate(pause.frames.first().id, "total").value?.value)

            // go.mod is not a Go source line, so runTo answers 400; runBlocking is needed because
            // assertThrows takes a plain lambda.
            val notGo = assertThrows(DebuggerException::class.java) { runBlocking { manager.runTo(pause.pauseId, "go.mod", 1) } }
            assertEquals(400, notGo.status)
            manager.runTo(pause.pauseId, "main.go", 28)
            pause = debugging.pause { it.pauseId != pause.pauseId }
            assertEquals(28, pause.frames.first().line)

            // Muted, the loop's breakpoint lets it run until it is paused.
            manager.setBreakpoints("main.go", listOf(28))
            manager.mute(true)
            manager.control(pause.pauseId, StepAction.RESUME)
            manager.pauseRun(run.runId)
            pause = debugging.pause { it.pauseId != pause.pauseId }
            assertEquals("pause", pause.kind)

            manager.setBreakpoints("main.go", emptyList())
            manager.mute(false)
            manager.exceptions(ExceptionBreaks(caught = true, uncaught = true))
            manager.control(pause.pauseId, StepAction.RESUME)
            pause = debugging.pause { it.pauseId != pause.pauseId }
            assertEquals("exception" to "runtime.gopanic", pause.kind to pause.frames.first().name)

            manager.exceptions(ExceptionBreaks(uncaught = true))
            manager.control(pause.pauseId, StepAction.RESUME)
            pause = debugging.pause { it.pauseId != pause.pauseId }
            assertEquals("exception", pause.kind)
            assertTrue(pause.message!!.contains("boom"), pause.message)

            // Delve's server stays after its program, so the run is stopped once the program ended.
            manager.control(pause.pauseId, StepAction.RESUME)
            // After resuming past the uncaught panic the program exits, and the session for that
            // run ends.
            assertEquals(run.runId, debugging.session("ended").runId)

            // Detached at a breakpoint, the program runs on past the breakpoint it stopped at.
            Files.delete(folder.resolve("ran-on"))
            manager.setBreakpoints("main.go", listOf(25))
            val again = debugging.start()
            debugging.pause { it.runId == again.runId }
            manager.detach(again.runId)
            assertEquals(again.runId, debugging.session("detached").runId)
            // Polls every 100 ms for up to 60 s; the loop alone takes about 5 s (50 × 100 ms).
            withTimeout(60_000) { while (!Files.exists(folder.resolve("ran-on"))) delay(100) }
        }
    }

    /**
     * Sends action and waits for a pause with a new id, so the old pause is never returned.
     */
    private suspend fun step(debugging: Debugging, from: DebugPauseResponse, action: StepAction): DebugPauseResponse {
        debugging.manager.control(from.pauseId, action)
        return debugging.pause { it.pauseId != from.pauseId }
    }

    private companion object {
        /**
         * The test relies on these lines: 25 computes total, 26 prints it, 28 sleeps in the loop,
         * 30 writes ran-on, 31 calls safe, whose panic is recovered, and 32 panics with `boom`.
         */
        val PROGRAM = """
            package main

            import (
            	"fmt"
            	"os"
            	"time"
            )

            type point struct {
            	X, Y int
            }

            func double(n int) int {
            	return n * 2
            }

            func safe() {
            	defer func() { recover() }()
            	panic("caught")
            }

            func main() {
            	p := point{X: 1, Y: 2}
            	values := []int{3, 4, 5}
            	total := double(p.X) + len(values)
            	fmt.Println("total", total)
            	for i := 0; i < 50; i++ {
            		time.Sleep(100 * time.Millisecond)
            	}
            	os.WriteFile("ran-on", nil, 0o644)
            	safe()
            	panic("boom")
            }
        """.trimIndent() + "\n"
    }
}
