/*
 * Looks up an executable by name in each PATH entry in order, then in the installed program
 * folders, returning the first regular executable file or null.
 */
package com.altatix.debugger.runtime

import com.altatix.process.ProgramFolders
import java.nio.file.Files
import java.nio.file.Path

/** Resolves executables against `PATH` and the installed program folders. */
class ProgramFinder(
  private val environment: Map<String, String> = System.getenv(),
  private val home: Path = Path.of(System.getProperty("user.home")),
) {
  fun find(name: String): Path? {
    // PATH is split on ':' and blank entries are dropped, so an unset PATH leaves only the
    // installed folders.
    val folders =
      environment["PATH"].orEmpty().split(':').filter(String::isNotBlank).map(Path::of) +
        ProgramFolders.installed(home, environment)
    return folders
      .asSequence()
      .map { it.resolve(name) }
      .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
  }
}
