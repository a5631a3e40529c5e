package com.altatix.debugger.rust

import com.altatix.debugger.runtime.ProgramFinder
import java.nio.file.Files
import java.nio.file.Path

/**
 * Locates the `lldb-dap` debug adapter: first in the developer directories, then on
 * `PATH`, then in Homebrew's LLVM, and finally `lldb-vscode` on `PATH`.
 */
class LldbDap(
  private val finder: ProgramFinder = ProgramFinder(),
  private val developerFolders: List<Path> = DEVELOPER.map { Path.of(it) },
) {
  // The first executable match wins, so developer folders take priority over PATH. lldb-vscode is
  // tried only when no lldb-dap is found.
  fun find(): Path? =
    developerFolders.map { it.resolve("usr/bin/lldb-dap") }.firstOrNull { Files.isExecutable(it) }
      ?: finder.find("lldb-dap")
      ?: Path.of("/opt/homebrew/opt/llvm/bin/lldb-dap").takeIf(Files::isExecutable)
      ?: finder.find("lldb-vscode")

  private companion object {
    val DEVELOPER =
      listOf("/Applications/Xcode.app/Contents/Developer", "/Library/Developer/CommandLineTools")
  }
}
