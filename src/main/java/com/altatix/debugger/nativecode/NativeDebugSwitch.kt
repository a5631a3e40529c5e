package com.altatix.debugger.nativecode

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.DebugSocket
import com.altatix.debugger.runtime.DebugSwitch
import com.altatix.debugger.runtime.SwitchPlan
import com.altatix.debugger.rust.LldbDap
import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Rewrites a native executable's run into a debug run under lldb-dap.
 *
 * Only `exec` launches of a `/`-containing executable qualify, and the executable must
 * resolve inside the project root to a native binary.
 */
class NativeDebugSwitch(
  private val adapter: () -> Path? = { LldbDap().find() },
) : DebugSwitch {

  override val runtime: String = "native"

  // Without a root and cwd, the executable can't be confined to the project, so this overload
  // never switches.
  override fun plan(definition: RunConfigurationRequest, inherited: Map<String, String>): SwitchPlan =
    SwitchPlan.NONE

  override fun plan(
    definition: RunConfigurationRequest,
    inherited: Map<String, String>,
    root: Path,
    cwd: Path,
  ): SwitchPlan {
    val launch = definition.launch
    val executable = launch.executable ?: return SwitchPlan.NONE
    // Bare command names are looked up on PATH rather than in the project, so they never qualify.
    if ('/' !in executable || launch.mode != "exec") return SwitchPlan.NONE
    // toRealPath follows symlinks and fails on a missing file. Because both sides are real paths,
    // a link pointing outside the root fails the check below.
    val resolved = runCatching { cwd.resolve(executable).toRealPath() }.getOrNull()
      ?: return SwitchPlan.NONE
    if (!resolved.startsWith(root.toRealPath()) || !resolved.isBinary()) return SwitchPlan.NONE
    // A missing adapter still yields a plan: it falls back to "lldb-dap" on PATH and adds an
    // install hint.
    val adapter = adapter()
    val socket = DebugSocket.create()
    return SwitchPlan(
      launch = RunLaunch(
        executable = adapter?.toString() ?: "lldb-dap",
        args = listOf("--connection", "accept://${socket.path}"),
      ),
      note = if (adapter == null) {
        "Install lldb-dap with Xcode's command line tools or LLVM to debug a native executable."
      } else {
        null
      },
      socket = socket,
    )
  }

  override fun announced(line: String): Announcement? {
    // Any other output line is not an announcement; the remainder of this one becomes the attach
    // address.
    if (!line.startsWith(LISTENING)) return null
    return Announcement.Attach(line.removePrefix(LISTENING))
  }

  /** Mach-O (thin or universal) or ELF, by magic. */
  private fun Path.isBinary(): Boolean = Files.isRegularFile(this) && Files.isExecutable(this) &&
    runCatching {
      // readInt takes the first four bytes big-endian. A file shorter than four bytes throws,
      // which counts as not binary.
      DataInputStream(Files.newInputStream(this)).use { it.readInt() in MAGIC }
    }.getOrDefault(false)

  private companion object {
    // The prefix of lldb-dap's announcement line; the rest is the socket path.
    private const val LISTENING = "Listening for: unix-connect://"

    // Hex literals above Int.MAX_VALUE are Longs, so each is converted to the signed Int that
    // readInt returns.
    private val MAGIC = setOf(
      0xCAFEBABE.toInt(), 0xFEEDFACE.toInt(), 0xFEEDFACF.toInt(),
      0xCEFAEDFE.toInt(), 0xCFFAEDFE.toInt(),
      0x7F454C46.toInt(), // ELF
      0xCAFEBABF.toInt(), 0xBEBAFECA.toInt(), 0xBFBAFECA.toInt(),
    )
  }
}
