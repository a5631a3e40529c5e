package com.altatix.debugger.runtime

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.DebugLimits
import com.altatix.debugger.SymbolLocator
import com.altatix.debugger.source.SourceFiles
import java.nio.file.Path

/** Per-target runtime state and the settings a strategy reads. */
class TargetContext(
  val runId: String,
  val sources: SourceFiles,
  val symbols: SymbolLocator,
  val listener: TargetListener,
  val limits: DebugLimits,
  val clock: () -> Long,
  val root: Path = Path.of("."),
  val cwd: Path = root,
  val definition: RunConfigurationRequest? = null,
  val output: (stream: String, line: String) -> Unit = { _, _ -> },
  val finished: suspend (exitCode: Int) -> Unit = {},
) {
  /** Resolves the absolute [path] to a project-root-relative path, or null if outside the project. */
  fun relative(path: String): String? {
    // Relative or unparsable paths give null rather than being resolved against the working
    // directory.
    val absolute = runCatching { Path.of(path) }.getOrNull()?.takeIf { it.isAbsolute } ?: return null
    // The real path lets a file reached through a symlink still match; it is left out when the
    // file does not exist.
    val candidates = listOfNotNull(absolute.normalize(), runCatching { absolute.toRealPath() }.getOrNull())
    for (base in bases) {
      // The root itself is not inside the project, so it yields null rather than an empty path.
      val inside = candidates.firstOrNull { it.startsWith(base) && it != base } ?: continue
      // For root /p, "/p/src/main.rs" gives "src/main.rs", always joined with "/".
      return base.relativize(inside).joinToString("/")
    }
    return null
  }

  /** The absolute path of a project file given its client-relative path. */
  fun absolute(file: String): Path = root.toAbsolutePath().normalize().resolve(file).normalize()

  /** The project root both as configured and as resolved to its real path, when the two differ. */
  private val bases: List<Path> by lazy {
    val given = root.toAbsolutePath().normalize()
    val real = runCatching { root.toRealPath() }.getOrNull()
    // The real path is added only when it differs, so a root without symlinks is checked once.
    listOfNotNull(given, real?.takeIf { it != given })
  }
}
