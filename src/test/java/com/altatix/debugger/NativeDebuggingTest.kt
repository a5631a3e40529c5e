/*
 * Debugs native programs through the same manager: a Rust program that cargo builds and runs, and
 * a C program that gcc compiles and that is started directly. Each test writes its source into the
 * temporary folder and starts a Debugging session. It moves between stops through next, which acts
 * on the current pause id and takes the first stop with another id. The Rust test coordinates with
 * the program through the "start" and "panic" files. The C test checks its result in the "out"
 * file that the program writes, then starts a second run to check detaching from it.
 */
package com.altatix.debugger

import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DebugPauseResponse
import com.altatix.debugger.runtime.ProgramFinder
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NativeDebuggingTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun debugsARustProgramThatCargoRuns() = runBlocking {
        // A minimal manifest is enough for cargo run to build the package app from src/main.rs,
        // which is why frames are named app::main and app::square.
        folder.resolve("Cargo.toml").writeText("[package]\nname = \"app\"\nversion = \"0.1.0\"\nedition = \"2021\"\n")
        folder.resolve("src").createDirectories().resolve("main.rs").writeText(RUST)
        // ProgramFinder locates cargo, and the launch runs it by that path.
        val cargo = ProgramFinder().find("cargo").toString()
        Debugging(folder, RunLaunch(executable = cargo, args = listOf("run", "-q"))).use { debugging ->
            val manager = debugging.manager
            manager.setBreakpoints("src/main.rs", listOf(19))
            debugging.start()
            val session = debugging.session("attached", 180)
            assertEquals("rust", session.runtime)
            withTimeout(60_000) { manager.breakpointChanges.first { it.single().verified } }

            folder.resolve("start").createFile()
            var pause = debugging.pause { it.kind == "breakpoint" }
            assertEquals("app::main:19", where(pause))
            val numbers = manager.variables(pause.frames[0].id).variables.single { it.name == "numbers" }
            // Among the vector's children is its length, 3, which is checked here instead of its
            // elements.
            assertTrue(manager.children(numbers.ref!!, 0, 10).variables.any { it.name == "len" && it.value == "3" })

            for ((action, expected) in listOf(StepAction.INTO to "app::square:4", StepAction.OVER to "app::square:5", StepAction.OUT to "app::main:19")) {
                pause = next(debugging, pause) { manager.control(it, action) }
                assertEquals(expected, where(pause))
                if (action == StepAction.OVER) assertEquals("9", manager.evaluate(pause.frames[0].id, "result").value?.value)
            }

            manager.control(pause.pauseId, StepAction.RESUME)
            // After the resume the program waits for "panic", so this stop comes from the request,
            // not from a breakpoint.
            manager.pauseRun(session.runId)
            pause = debugging.pause { it.kind == "pause" }
            manager.exceptions(ExceptionBreaks(uncaught = true))
            folder.resolve("panic").createFile()
            pause = next(debugging, pause) { manager.control(it, StepAction.RESUME) }
            assertEquals("exception", pause.kind)

            assertEquals("detached", manager.detach(session.runId).single().state)
        }
    }

    @Test
    fun debugsANativeExecutableThatLldbDapLaunches() = runBlocking {
        folder.resolve("main.c").writeText(C)
        // -g keeps debug information and -O0 builds without optimization, so lines and locals
        // follow the source.
        assertEquals(0, ProcessBuilder("gcc", "-g", "-O0", "-o", "app", "main.c").directory(folder.toFile()).inheritIO().start().waitFor())
        // GREETING reaches the program's environment, and "one" makes argc 2.
        Debugging(folder, RunLaunch(executable = "./app", args = listOf("one")), mapOf("GREETING" to "hello")).use { debugging ->
            val manager = debugging.manager
            manager.setBreakpoints("main.c", listOf(7))
            debugging.start()
            var session = debugging.session("attached")
            assertEquals("native", session.runtime)

            var pause = debugging.pause { it.kind == "breakpoint" }
            assertEquals("main:7", where(pause))
            assertTrue(manager.breakpoints().single().verified)
            val count = manager.variables(pause.frames[0].id).variables.single { it.name == "count" }
            // count holds argc: the program name plus "one".
            assertEquals("2", count.value)
            // lldb-dap-19 answers setVariable with "result" where the protocol has "value", so its effect is read instead.
            assertNull(manager.setValue(count.setter!!, "4").error)
            pause = next(debugging, pause) { manager.control(it, StepAction.OVER) }
            assertEquals("main:8", where(pause))
            assertEquals("40", manager.evaluate(pause.frames[0].id, "count").value?.value)

            manager.control(pause.pauseId, StepAction.RESUME)
            // The program ended, so its debug server's run is stopped and the session ends.
            assertEquals(session.runId, debugging.session("ended").runId)
            // The file shows that the set value reached the program's output: 4 * 10 = 40.
            assertEquals("hello one 40\n", folder.resolve("out").readText())

            debugging.start()
            // A second start makes a new run, and the test takes the first session of the list
            // once it is attached.
            session = withTimeout(60_000) { manager.sessions.first { it.first().state == "attached" }.first() }
            debugging.pause { it.runId == session.runId }
            // Detaching from this run answers "ended", and the runner's record of the run then
            // reads "stopped".
            assertEquals("ended", manager.detach(session.runId).first().state)
            assertEquals("stopped", debugging.runner.runs.value.first { it.id == session.runId }.state)
        }
    }

    /**
     * substringBefore("::h") drops everything from "::h" on, so Rust names compare as app::main;
     * names without it, as in C, stay whole.
     */
    private fun where(pause: DebugPauseResponse) = pause.frames[0].let { "${it.name.substringBefore("::h")}:${it.line}" }

    /** The stop that follows [pause] once [act] has let it go. */
    private suspend fun next(debugging: Debugging, pause: DebugPauseResponse, act: suspend (String) -> Unit): DebugPauseResponse {
        act(pause.pauseId)
        return debugging.pause { it.pauseId != pause.pauseId }
    }

    private companion object {
        // It waits for the test at "start" and "panic", since lldb-dap attaches after it started.
        val RUST = """
            use std::{path::Path, thread, time::Duration};

            fn square(n: usize) -> usize {
                let result = n * n;
                println!("{}", result);
                result
            }

            fn wait(file: &str) {
                while !Path::new(file).exists() {
                    thread::sleep(Duration::from_millis(50));
                }
            }

            fn main() {
                wait("start");
                let numbers = vec![1, 2, 3];
                let size = numbers.len();
                let total = square(size);
                wait("panic");
                panic!("total {}", total);
            }
        """.trimIndent()

        val C = """
            #include <stdio.h>
            #include <stdlib.h>

            int main(int argc, char **argv) {
                int count = argc;
                const char *greeting = getenv("GREETING");
                count = count * 10;
                fprintf(fopen("out", "w"), "%s %s %d\n", greeting, argv[1], count);
                printf("said %d\n", count);
                return 0;
            }
        """.trimIndent()
    }
}
