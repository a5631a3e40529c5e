/*
 * Prepares Python programs for debugging. install copies the bundled sitecustomize.py into a
 * folder under home named by its SHA-256. plan puts that folder first on PYTHONPATH, puts
 * debugpy's folder last and sets the switch variables. announced reads the program's output lines
 * for the listening port or a missing-debugpy message. When install throws, plan returns a plan
 * carrying only a note.
 */
package com.altatix.debugger.python

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.DebugSwitch
import com.altatix.debugger.runtime.SwitchPlan
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.HexFormat

/** Turns on the Python debugger by laying `sitecustomize.py` onto PYTHONPATH. */
class PythonDebugSwitch(private val home: Path, private val debugpy: DebugpyInstall? = null) : DebugSwitch {

    override val runtime: String = "python"

    /**
     * Any exception from install, including a missing resource, is logged and turned into a
     * note-only plan.
     */
    override fun plan(definition: RunConfigurationRequest, inherited: Map<String, String>): SwitchPlan {
        val bootstrap = try {
            install()
        } catch (exception: Exception) {
            System.err.println("Debugger: could not write the Python bootstrap: ${exception::class.simpleName}: ${exception.message}")
            return SwitchPlan(
                note = "The Python debugger's bootstrap could not be written to the app's data folder, " +
                    "so Python is not debugged.",
            )
        }
        // A PYTHONPATH in the definition replaces the inherited one rather than joining it, and
        // blank entries, such as the middle of "/a::/b", are dropped.
        val existing = (definition.env[PATH] ?: inherited[PATH].orEmpty())
            .split(':').filter(String::isNotBlank)
        // Our bootstrap first, then the program's own path, then debugpy when it is installed.
        val folders = listOf(bootstrap.toString()) + existing + listOfNotNull(debugpy?.takeIf(DebugpyInstall::installed)?.folder?.toString())
        // distinct keeps first occurrences, so a path that already holds the bootstrap folder
        // keeps it first and gains no second copy.
        return SwitchPlan(
            environment = mapOf(
                PATH to folders.distinct().joinToString(":"),
                SWITCH to "1",
                "PYDEVD_DISABLE_FILE_VALIDATION" to "1",
            ),
        )
    }

    override fun announced(line: String): Announcement? {
        LISTENING.find(line)?.let { return Announcement.Attach(it.groupValues[1]) }
        if (line.startsWith(MISSING)) {
            return Announcement.Note(
                "Python is debugged with debugpy, which this program's Python does not have. " +
                    "Install it in Settings › Languages › Python, then run it again.",
            )
        }
        return null
    }

    private fun install(): Path {
        val bytes = javaClass.getResourceAsStream("/debugger/python/sitecustomize.py")?.use { it.readBytes() }
            ?: error("The Python bootstrap is missing from this build.")
        // Only the first 12 of the 64 hex digits name the folder.
        val digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
        // Content-addressed, so a new build writes a new folder and an old install is left behind.
        val folder = home.resolve("python-${digest.take(12)}")
        val target = folder.resolve("sitecustomize.py")
        if (Files.isRegularFile(target) && Files.readAllBytes(target).contentEquals(bytes)) return folder

        Files.createDirectories(folder)
        // Setting permissions is attempted but ignored where it fails, such as on non-POSIX file
        // systems.
        runCatching { Files.setPosixFilePermissions(folder, PosixFilePermissions.fromString("rwx------")) }
        // Writing to a temporary file in the same folder and then moving it atomically keeps the
        // target from ever being seen half-written.
        val staging = Files.createTempFile(folder, "sitecustomize", ".tmp")
        Files.write(staging, bytes)
        Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return folder
    }

    companion object {
        const val SWITCH = "WTFCODE_DEBUGPY"
        const val PATH = "PYTHONPATH"

        private const val MISSING = "wtfcode debugger: debugpy is not installed"

        private val LISTENING = """^wtfcode debugger: debugpy listening at 127\.0\.0\.1:(\d+)$""".toRegex()
    }
}
