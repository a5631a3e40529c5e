/*
 * Tests how the debug manager handles breakpoints, using a file store in a temporary folder.
 * Breakpoints survive into a new manager over the same file and are kept apart by project root.
 * Setting a file's lines keeps the options of lines that stay. Bad input answers 400, and a
 * missing root answers 409. On a real Java program, a conditional breakpoint stops only when its
 * condition holds, and a condition that cannot be evaluated is reported. The managers use a runner
 * with no configurations and a symbol locator that names `main` for every line after the first.
 */
package com.altatix.debugger

import com.altatix.client.response.BreakpointResponse
import com.altatix.debugger.store.FileBreakpointStore
import com.altatix.runner.DefaultRunner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BreakpointsTest {
    /**
     * JUnit fills this with a fresh folder for each test method before the method runs.
     */
    @TempDir
    lateinit var folder: Path

    /**
     * Lazy, because the folder is injected after the instance is built; every manager in a test
     * shares this store and so the same JSON file.
     */
    private val store by lazy { FileBreakpointStore(folder.resolve("data/breakpoints.json")) }

    /** Names the function of every line after the first. */
    private val symbols = object : SymbolLocator {
        override fun symbolAt(file: String, line: Int): String? = null
        override fun functionName(file: String, line: Int): String? = "main".takeIf { line > 1 }
    }

    /**
     * The root lambda decides whose breakpoints a manager sees; null stands for no open folder.
     */
    private fun manager(root: Path? = folder.resolve("app")) =
        DefaultDebugManager(DefaultRunner(emptyList()), { root }, { emptyList() }, symbols, store = store)

    @Test
    fun aNewManagerOverTheSameFileSeesTheFoldersBreakpointsAgain() = runBlocking {
        // The source file must exist under the root so the manager can read the line texts it
        // stores.
        Files.createDirectories(folder.resolve("app/src"))
        folder.resolve("app/src/A.kt").writeText("fun main() {\n    val a = 1\n    println(a)\n}\n")
        // use closes the manager, so the next manager can only see what reached the store; set is
        // the list that options returned.
        val set = manager().use { manager ->
            manager.setBreakpoints("src/A.kt", listOf(2, 3))
            manager.hold("src/A.kt", 2, true)
            manager.options("src/A.kt", 3, "pause", "a > 0", false).also {
                assertEquals(it, manager.breakpointChanges.first())
            }
        }
        // A second root writes into the same store; its breakpoint must not appear in the app
        // root's list.
        manager(folder.resolve("other")).use { it.setBreakpoints("B.kt", listOf(9)) }

        // A fresh manager over the same file must return exactly the list the first manager ended
        // with.
        val again = manager().use { it.breakpoints() }
        assertEquals(set, again)
        assertEquals(
            listOf(
                BreakpointResponse("src/A.kt", 2, true, false, "val a = 1", "main", 0, null, "walk", null, true, null),
                BreakpointResponse("src/A.kt", 3, false, false, "println(a)", "main", 0, null, "pause", "a > 0", false, null),
            ),
            again,
        )
        // The other root sees only its own breakpoint.
        assertEquals(listOf("B.kt:9"), manager(folder.resolve("other")).use { it.breakpoints() }.map { "${it.file}:${it.line}" })
    }

    @Test
    fun settingTheLinesOfAFileKeepsThoseThatStayAndABlankConditionRemovesOne() = runBlocking {
        manager().use { manager ->
            manager.setBreakpoints("A.kt", listOf(2, 4))
            manager.setBreakpoints("B.kt", listOf(1))
            manager.options("A.kt", 2, "walk", "a > 1", null)
            val kept = manager.setBreakpoints("A.kt", listOf(2, 7)).map { Triple(it.file, it.line, it.condition) }
            assertEquals(listOf(Triple("A.kt", 2, "a > 1"), Triple("A.kt", 7, null), Triple("B.kt", 1, null)), kept)

            // null arguments leave the condition as it was.
            assertEquals("a > 1", manager.options("A.kt", 2, null, null, null).first().condition)
            // A blank condition, here two spaces, clears it, and the mode stays walk.
            val cleared = manager.options("A.kt", 2, null, "  ", null).first()
            assertEquals(null to "walk", cleared.condition to cleared.mode)
        }
    }

    @Test
    fun mistakesAnswer400AndNoOpenFolder409() = runBlocking {
        manager().use { manager ->
            val mistakes = listOf<suspend () -> Unit>(
                { manager.options("A.kt", 0, null, null, null) },
                { manager.hold("A.kt", 0, true) },
                { manager.setBreakpoints("/etc/A.kt", listOf(1)) },
                { manager.setBreakpoints("src/../../A.kt", listOf(1)) },
                { manager.options("A.kt", 1, "record", null, null) },
            )
            // A call that does not throw gives 0, so it would stand out in the compared list.
            assertEquals(List(mistakes.size) { 400 }, mistakes.map { status(it) })
        }
        // With no root there is no folder to resolve against, so the manager answers 409.
        manager(root = null).use { assertEquals(409, status { it.setBreakpoints("A.kt", listOf(1)) }) }
    }

    @Test
    fun aConditionStopsWhenTrueGoesOnWhenFalseAndShowsItsError() = runBlocking {
        // Runs the compiled Loop class in folder under the real runner and debugger.
        Debugging(folder, compiledJava(folder, "Loop", LOOP)).use { debugging ->
            val manager = debugging.manager
            manager.options("Loop.java", 7, null, "i == 3", null)
            // `missing` is not a variable in scope, so this condition cannot be evaluated.
            manager.options("Loop.java", 8, null, "missing > 1", null)
            debugging.start()
            debugging.session("attached")
            // No wait for verified: a class loaded after the attach is held until its breakpoints are placed.
            folder.resolve("go").toFile().createNewFile()

            val failed = debugging.pause { it.kind == "condition-error" }
            assertEquals(8, failed.frames[0].line)
            assertNotNull(manager.breakpoints().single { it.line == 8 }.conditionError)
            assertNull(manager.breakpoints().single { it.line == 7 }.conditionError)

            manager.setBreakpoints("Loop.java", listOf(7))
            manager.control(failed.pauseId, StepAction.RESUME)
            val stopped = debugging.pause { it.kind == "breakpoint" }
            val i = manager.variables(stopped.frames[0].id).variables.single { it.name == "i" }
            assertEquals(7 to "3", stopped.frames[0].line to i.value)
        }
    }

    /**
     * Returns the status of the DebuggerException the call throws, or 0 when it succeeds.
     */
    private suspend fun status(call: suspend () -> Unit): Int =
        try {
            call()
            0
        } catch (error: DebuggerException) {
            error.status
        }

    private companion object {
        const val LOOP = """import java.io.File;

public class Loop {
    public static void main(String[] args) throws Exception {
        while (!new File("go").exists()) Thread.sleep(20);
        for (int i = 0; i < 5; i++) {
            int square = i * i;
            System.out.println(square);
        }
    }
}
"""
    }
}
