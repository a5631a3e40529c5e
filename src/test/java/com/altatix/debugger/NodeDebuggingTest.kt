/*
 * Runs a Node script under the debugger and checks that stops are reported in the script itself
 * and, through source maps, in TypeScript files it never loads. write lays out app.js, two
 * compiled modules under out and their originals under src. One map sits in a separate file and
 * the other is inline as a base64 data URL. The test then reads and sets variables, steps, follows
 * exceptions, mutes breakpoints and pauses the run. Each move goes through step or pause, taking
 * the next stop whose pause id differs from the last.
 */
package com.altatix.debugger

import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DebugPauseResponse
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NodeDebuggingTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun aNodeProgramStopsInItsOwnAndItsMappedFilesAndIsLookedIntoSteppedAndLetGo() = runBlocking {
        write()
        Debugging(folder, RunLaunch(executable = "node", args = listOf("app.js"))).use { debugging ->
            val manager = debugging.manager
            manager.setBreakpoints("app.js", listOf(12))
            manager.setBreakpoints("src/calc.ts", listOf(5))
            manager.setBreakpoints("src/greet.ts", listOf(4))
            manager.exceptions(ExceptionBreaks(caught = true, uncaught = true))
            val runId = debugging.start().runId
            assertEquals("node", debugging.session("attached").runtime)
            // Waits until all three breakpoints are verified, including the two in mapped files.
            withTimeout(60_000) { manager.breakpointChanges.first { all -> all.all { it.verified } } }
            // The program waits for this file, so that it reaches its breakpoints only once they are set.
            folder.resolve("go").writeText("")

            val first = debugging.pause()
            assertEquals(listOf("breakpoint", "main", "app.js", 12), where(first))
            // Node's own frames have no file, and name their script.
            assertEquals("node:internal/timers", first.frames.last().source)
            val top = first.frames[0].id
            val variables = manager.variables(top).variables
            // The last two entries are scopes, not locals; list is a module-level constant, so it
            // is found inside the Closure scope.
            assertEquals(listOf("total", "point", "text", "Closure", "Global"), variables.map { it.name })
            val list = manager.children(variables[3].ref!!, 0, 50).variables.first { it.name == "list" }
            assertEquals(listOf("Array", "Array(3)", 3), listOf(list.type, list.value, list.size))
            // The array's children are its indices followed by length.
            assertEquals(listOf("0=10", "1=20", "2=30", "length=3"), manager.children(list.ref!!, 0, 50).variables.map { "${it.name}=${it.value}" })
            // total becomes 40 and point.x becomes 2 + 3 = 5, so the sum evaluates to 45.
            manager.setValue(variables[0].setter!!, "40")
            val x = manager.children(variables[1].ref!!, 0, 10).variables.first { it.name == "x" }
            assertEquals("5", manager.setValue(x.setter!!, "2 + 3").value?.value)
            assertEquals("45", manager.evaluate(top, "total + point.x").value?.value)
            // A thrown ReferenceError comes back as the evaluation's error text, not as an
            // exception.
            assertEquals("ReferenceError: nope is not defined", manager.evaluate(top, "nope.x").error)

            val into = debugging.step(first, StepAction.INTO)
            assertEquals(listOf("step", "add", "app.js", 6), where(into))
            val over = debugging.step(into, StepAction.OVER)
            assertEquals(listOf("step", "add", "app.js", 7), where(over))
            val out = debugging.step(over, StepAction.OUT)
            // Stepping out of add lands on the next line, 13, where double is called.
            assertEquals(listOf("step", "main", "app.js", 13), where(out))
            // The map beside calc.js, then the one inside greet.js, lead back to the files written by hand.
            val calc = debugging.step(out, StepAction.RESUME)
            // The frame name comes from the compiled code, exports.double, while the file and line
            // come from the map.
            assertEquals(listOf("breakpoint", "exports.double", "src/calc.ts", 5), where(calc))
            val greet = debugging.step(calc, StepAction.RESUME)
            assertEquals(listOf("breakpoint", "exports.greet", "src/greet.ts", 4), where(greet))
            // The require that fails inside Node is caught there, and passed over on the way.
            manager.runTo(greet.pauseId, "app.js", 16)
            val ran = debugging.pause { it.pauseId != greet.pauseId }
            assertEquals(listOf("step", "main", "app.js", 16), where(ran))

            // Muted, the timer passes its breakpoint and leaves its mark.
            manager.mute(true)
            manager.setBreakpoints("app.js", listOf(19))
            manager.control(ran.pauseId, StepAction.RESUME)
            withTimeout(60_000) { while (!folder.resolve("ticked").exists()) delay(50) }
            manager.pauseRun(runId)
            val asked = debugging.pause { it.pauseId != ran.pauseId }
            assertEquals("pause", asked.kind)
            manager.evaluate(asked.frames[0].id, "globalThis.boom = true")
            manager.mute(false)
            manager.setBreakpoints("app.js", emptyList())

            val thrown = debugging.step(asked, StepAction.RESUME)
            assertEquals(listOf("exception", "(anonymous)", "app.js", 20), where(thrown))
            // The error's message is "boom\nat the end", and only the part before the line break
            // is expected.
            assertEquals("Error: boom", thrown.message)
            // The first pause is long over, so acting on its id answers 410.
            assertEquals(410, (runCatching { manager.control(first.pauseId, StepAction.OVER) }.exceptionOrNull() as DebuggerException).status)
            assertEquals("detached", manager.detach(runId).first { it.runId == runId }.state)
        }
    }

    /**
     * Acts on from and returns the next stop whose pause id differs.
     */
    private suspend fun Debugging.step(from: DebugPauseResponse, action: StepAction): DebugPauseResponse {
        manager.control(from.pauseId, action)
        return pause { it.pauseId != from.pauseId }
    }

    /**
     * Kind, frame name, file and line of the top frame, compared as one list.
     */
    private fun where(pause: DebugPauseResponse) = pause.frames[0].let { listOf(pause.kind, it.name, it.file, it.line) }

    private fun write() {
        // out and src must exist before any file is written into them.
        folder.resolve("out").createDirectories()
        folder.resolve("src").createDirectories()
        folder.resolve("app.js").writeText(
            """
            const fs = require("fs");
            const { double } = require("./out/calc.js");
            const { greet } = require("./out/greet.js");
            const list = [10, 20, 30];
            function add(a, b) {
              const sum = a + b;
              return sum;
            }
            function main() {
              let total = 1;
              const point = { x: 2, y: 3 };
              total = add(total, point.x);
              total = double(total);
              const text = greet("node");
              try { require("./missing"); } catch (error) {}
              console.log(text, total, list);
              setInterval(() => {
                fs.writeFileSync("ticked", "");
                if (!globalThis.boom) return;
                throw new Error("boom\nat the end");
              }, 50);
            }
            const wait = () => (fs.existsSync("go") ? main() : setTimeout(wait, 50));
            wait();
            """.trimIndent() + "\n",
        )
        // Each compiled line comes from one original line: calc.ts has three more lines on top, greet.ts two.
        val compiled = "\"use strict\";\nexports.NAME = function (n) {\n  const value = n + n;\n  return value;\n};\n"
        // One template serves both modules; NAME is replaced by each function's name, which the
        // compiled code exports as exports.double and exports.greet.
        val original = "export function NAME(n) {\n  const value = n + n;\n  return value;\n}\n"
        folder.resolve("src/calc.ts").writeText("// calc\n\n\n" + original.replace("NAME", "double"))
        // calc.js names a map beside it, and the map's source ../src/calc.ts, resolved from out,
        // gives src/calc.ts.
        folder.resolve("out/calc.js").writeText(compiled.replace("NAME", "double") + "//# sourceMappingURL=calc.js.map\n")
        folder.resolve("out/calc.js.map").writeText("""{"version":3,"sources":["../src/calc.ts"],"mappings":"AAAA;AAGA;AACA;AACA;AACA"}""")
        folder.resolve("src/greet.ts").writeText("// greet\n\n" + original.replace("NAME", "greet"))
        val map = """{"version":3,"sources":["../src/greet.ts"],"mappings":"AAAA;AAEA;AACA;AACA;AACA"}"""
        // greet.js carries its map inline, Base64-encoded in a data URL, rather than in a separate
        // file.
        val inline = Base64.getEncoder().encodeToString(map.toByteArray())
        folder.resolve("out/greet.js").writeText(compiled.replace("NAME", "greet") + "//# sourceMappingURL=data:application/json;base64,$inline\n")
    }
}
