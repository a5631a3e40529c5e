/*
 * Tests the rules by which RustDebugSwitch and NativeDebugSwitch decide whether to plan a debug
 * launch. It also tests how they read the output line that announces what to attach to, and that
 * RustAttacher refuses when no lldb-dap adapter is found. Plans go through definition, which wraps
 * one executable and its arguments in a run configuration named app.
 */
package com.altatix.debugger.rust

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.debugger.DebugLimits
import com.altatix.debugger.DebuggerException
import com.altatix.debugger.SymbolLocator
import com.altatix.debugger.nativecode.NativeDebugSwitch
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan
import com.altatix.debugger.runtime.TargetContext
import com.altatix.debugger.runtime.TargetListener
import com.altatix.debugger.source.SourceFiles
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SwitchRulesTest {
    @TempDir
    lateinit var folder: Path

    private fun definition(executable: String, vararg args: String) =
        RunConfigurationRequest("app", ".", emptyMap(), RunLaunch(executable = executable, args = args.toList()), false)

    @Test
    fun rustDropsTheQuietFlagsBeforeTheSeparatorOnly() {
        val switch = RustDebugSwitch()
        // Only the planned launch's args are compared; null means no launch was planned.
        fun args(vararg args: String) = switch.plan(definition("/root/.cargo/bin/cargo", *args), emptyMap()).launch?.args
        // -q and --quiet are removed before the `--` separator, and the rest of the words keep
        // their order.
        assertEquals(listOf("run"), args("run", "-q"))
        assertEquals(listOf("run", "--release", "--", "-q"), args("run", "--quiet", "--release", "--", "-q"))
        // When the only quiet flag follows the separator, no launch is planned. A build with -q is
        // not switched either.
        assertNull(args("run", "--", "--quiet"))
        assertNull(args("build", "-q"))
        // The command inside the backticks of cargo's Running line is what to attach to. Other
        // lines give null.
        assertEquals(Announcement.Attach("target/debug/app one"), switch.announced("     Running `target/debug/app one`"))
        assertNull(switch.announced("   Compiling app v0.1.0"))
    }

    @Test
    fun nativeTakesOnlyElfExecutablesInsideTheRoot() {
        val root = folder.resolve("root").createDirectories()
        // A real ELF binary is copied into root. The script is executable but not ELF, and the
        // link points outside root.
        Files.copy(Path.of("/bin/true"), root.resolve("app"), StandardCopyOption.COPY_ATTRIBUTES)
        root.resolve("script").writeText("#!/bin/sh\n")
        root.resolve("script").toFile().setExecutable(true)
        root.resolve("outside").createSymbolicLinkPointingTo(Path.of("/bin/true"))
        // Without lldb-dap it still plans, under the bare name and with a note.
        val switch = NativeDebugSwitch { null }
        fun plan(executable: String) = switch.plan(definition(executable), emptyMap(), root, root)

        val plan = plan("./app")
        // lldb-dap is told to accept a connection on a socket that the plan opened; the test
        // closes it afterwards.
        assertEquals(RunLaunch(executable = "lldb-dap", args = listOf("--connection", "accept://${plan.socket!!.path}")), plan.launch)
        assertNotNull(plan.note)
        plan.socket!!.close()
        // These are all refused: a bare name, a script that is not ELF, a link out of root, an
        // absolute path outside root, and a missing file.
        for (other in listOf("app", "./script", "./outside", "/bin/true", "./missing")) {
            assertSame(SwitchPlan.NONE, plan(other), other)
        }
        // A unix-connect announcement gives the socket path to attach to.
        assertEquals(Announcement.Attach("/tmp/d/debug"), switch.announced("Listening for: unix-connect:///tmp/d/debug"))
    }

    @Test
    fun rustWithoutLldbDapSaysSo() = runBlocking {
        // A live process to attach to, destroyed in finally whatever the outcome.
        val sleep = ProcessBuilder("sleep", "30").start()
        try {
            val listener = object : TargetListener {
                override fun recorded(recording: DebugRecordingResponse) {}
                override fun verifiedChanged() {}
            }
            val context = TargetContext("run", SourceFiles(folder, emptyList()), SymbolLocator.NONE, listener, DebugLimits(), { 0L }, folder)
            val failure = assertThrows(DebuggerException::class.java) {
                runBlocking { RustAttacher(adapter = { null }).attach("/bin/sleep 30", context) }
            }
            // An adapter lookup that finds nothing fails the attach with 424.
            assertEquals(424, failure.status)
        } finally {
            sleep.destroy()
        }
    }
}
