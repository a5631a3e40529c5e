package com.altatix.debugger.rust

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.DebugSwitch
import com.altatix.debugger.runtime.SwitchPlan

/**
 * Removes cargo's quiet flags from a `cargo run` launch, and attaches to the program that
 * cargo reports running.
 */
class RustDebugSwitch : DebugSwitch {
  override val runtime = "rust"

  override fun plan(definition: RunConfigurationRequest, inherited: Map<String, String>): SwitchPlan {
    val launch = definition.launch
    // Only "cargo run" launches with a quiet flag before "--" are rewritten; anything else is left
    // alone.
    val cargoRun =
      launch.mode == "exec" &&
        launch.executable?.substringAfterLast('/') == "cargo" &&
        launch.args.firstOrNull() == "run" &&
        launch.args.takeWhile { it != "--" }.any { it in QUIET }
    if (!cargoRun) {
      return SwitchPlan.NONE
    }

    val separator = launch.args.indexOf("--")
    val cargoArgs = if (separator < 0) launch.args else launch.args.take(separator)
    // drop keeps the "--" itself, so ["run","-q","--","-q"] becomes ["run","--","-q"].
    val programArgs = if (separator < 0) emptyList() else launch.args.drop(separator)
    val kept = cargoArgs.filterNot { it in QUIET }
    return SwitchPlan(
      launch = launch.copy(args = kept + programArgs),
    )
  }

  /**
   * Without the quiet flags cargo prints this Running line, which gives the command to attach to.
   */
  override fun announced(line: String): Announcement? =
    RUNNING.find(line)?.let { Announcement.Attach(it.groupValues[1]) }

  private companion object {
    val QUIET = setOf("-q", "--quiet")

    // cargo's "Running `...`" line; the first group is the command inside the backticks.
    val RUNNING = Regex("""^\s*Running `([^`]+)`\s*$""")
  }
}
