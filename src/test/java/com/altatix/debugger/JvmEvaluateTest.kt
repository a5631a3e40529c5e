/*
 * Compiles a Java class and a Kotlin program that calls it, runs them under the debugger, and
 * checks expressions evaluated and values set at one stop. The stop is inside a lambda that
 * Box.run reaches through Counter.bump. That one pause therefore offers a Java frame, a Kotlin
 * frame and a generated lambda frame without a file. Evaluation answers carry either a value or an
 * error, while setting a blank value throws a DebuggerException.
 */
package com.altatix.debugger

import com.altatix.client.request.RunLaunch
import java.nio.file.Path
import javax.tools.ToolProvider
import kotlin.io.path.createFile
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JvmEvaluateTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun `evaluates and sets values in a Kotlin frame and a Java frame`() = runBlocking {
        folder.resolve("Counter.java").writeText(COUNTER)
        folder.resolve("Main.kt").writeText(MAIN)
        val out = folder.resolve("out").toString()
        // The Kotlin standard library's jar is found through a class it contains, so it can go on
        // both the compiler's and the program's class path.
        val stdlib = Path.of(KotlinVersion::class.java.protectionDomain.codeSource.location.toURI())
        // Counter is compiled into out first, because Main.kt calls Counter.bump and is compiled
        // against out. -g keeps the local names count, word and counter readable.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", out, "$folder/Counter.java"))
        // -no-stdlib and -no-reflect leave the standard library to the explicit class path, whose
        // entries are joined with ':', the separator on Unix-like systems.
        val kotlinc = K2JVMCompiler().exec(System.err, "-no-stdlib", "-no-reflect", "-cp", "$out:$stdlib", "-d", out, "$folder/Main.kt")
        assertEquals(ExitCode.OK, kotlinc)

        Debugging(folder, RunLaunch(executable = "java", args = listOf("-cp", "$out:$stdlib", "MainKt"))).use { debugging ->
            val manager = debugging.manager
            manager.setBreakpoints("Counter.java", listOf(COUNTER.lines().indexOfFirst { "// stop" in it } + 1))
            debugging.start()
            debugging.session("attached")
            // The program polls for this file, so it reaches the breakpoint only once it is placed.
            folder.resolve("go").createFile()
            val pause = debugging.pause()
            val java = pause.frames[0].id
            // frames[0] is the lambda body in Counter.java, and Box.run is the first frame whose
            // name starts with "Box.".
            val kotlin = pause.frames.first { it.name.startsWith("Box.") }.id
            suspend fun value(frame: String, text: String) =
                manager.evaluate(frame, text).let { it.value ?: fail(it.error) }
            suspend fun text(frame: String, text: String) = value(frame, text).value

            // count is 7 and counter.total is 5, so 5 + 7 * 2 = 19.
            assertEquals("19", text(java, "counter.total + count * 2"))
            // items is [10, 20], so the condition holds and word "hi" gives 2.
            assertEquals("2", text(java, "items[1] > items[0] ? word.length() : -1"))
            assertEquals("true", text(java, "word.equals(\"h\" + 'i') && counter != null"))
            // name "box" has 3 characters, and size is 3.
            assertEquals("\"3 of 3\"", text(kotlin, "\"\${name!!.length} of \$size\""))
            // -twice(size) is negated before the addition: -(6 + 3) would be -9.
            assertEquals("-3", text(kotlin, "label ?: -twice(size) + this.size"))
            assertEquals("true", text(kotlin, "name == \"box\" && name === name && size <= 3"))

            // A local of the Java frame, and a field of the object `this` opens in the Kotlin frame.
            val count = manager.variables(java).variables.single { it.name == "count" }
            // The new value is an expression over the current count: 7 * 2 = 14.
            assertEquals("14", manager.setValue(count.setter!!, "count * 2").value?.value)
            assertEquals("14", text(java, "count"))
            val box = value(kotlin, "this")
            assertEquals("Box", box.type)
            // this opens into its fields, among them size, whose setter writes the field of the
            // Box instance.
            val size = manager.children(box.ref!!, 0, 10).variables.single { it.name == "size" }
            assertEquals("40", manager.setValue(size.setter!!, "40").value?.value)
            assertEquals("40", text(kotlin, "size"))

            // Mistakes answer with an error: a blank expression, Kotlin in a Java frame, and the
            // lambda's generated class, which has no source language.
            val proxy = pause.frames.single { it.file == null && "Lambda" in it.name }.id
            // Pairs each frame with an expression it cannot evaluate; each failure comes back as
            // an error rather than as a thrown exception.
            listOf(java to " ", java to "label ?: 1", kotlin to "a ? b : c", proxy to "1").forEach { (frame, text) ->
                assertNotNull(manager.evaluate(frame, text).error, text)
            }
            // Unlike evaluate, setValue refuses a blank expression by throwing, with status 400.
            val blank = assertThrows(DebuggerException::class.java) { runBlocking { manager.setValue(count.setter!!, " ") } }
            assertEquals(400, blank.status)
        }
    }

    private companion object {
        val COUNTER = """
            class Counter {
                int total = 5;

                static int bump(int count, int[] items) {
                    java.util.function.IntSupplier sum = () -> {
                        Counter counter = new Counter();
                        String word = "hi";
                        return counter.total + count + items.length; // stop
                    };
                    return sum.getAsInt();
                }
            }
        """.trimIndent()

        val MAIN = """
            import java.io.File

            class Box(var size: Int, val name: String?) {
                fun twice(x: Int) = x * 2

                fun run(items: IntArray) {
                    val label: String? = null
                    println(Counter.bump(7, items) + size + (label?.length ?: 0))
                }
            }

            fun main() {
                while (!File("go").exists()) Thread.sleep(50)
                Box(3, "box").run(intArrayOf(10, 20))
            }
        """.trimIndent()
    }
}
