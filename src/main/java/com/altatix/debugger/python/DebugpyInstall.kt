package com.altatix.debugger.python

import com.altatix.debugger.DebuggerException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.ZipInputStream

/**
 * Keeps one copy of debugpy under [home], one folder per debugpy version, downloaded in Kotlin over the
 * JDK HttpClient and checked against the pinned release's published sha256. Once a version is in place,
 * the folders of other versions are removed.
 *
 * Extracting the wheel is unzipping and renaming, not running a python tool.
 */
class DebugpyInstall(
    private val home: Path,
    val release: DebugpyRelease = DebugpyRelease.pinned(),
    private val http: HttpClient =
        HttpClient
            .newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            // A connection that neither completes nor is refused gives up after twenty seconds rather
            // than hanging.
            .connectTimeout(Duration.ofSeconds(20))
            .build(),
) {
    /**
     * Held across the installed() check and the whole fetch, so concurrent calls on this instance
     * download once and later callers find the folder already there.
     */
    private val lock = Mutex()

    val folder: Path get() = home.resolve(release.version)

    /**
     * Only the package's __init__.py counts: a version folder without it reads as not installed
     * and is replaced on the next install.
     */
    fun installed(): Boolean = Files.isRegularFile(folder.resolve("debugpy").resolve("__init__.py"))

    /**
     * Downloads and installs debugpy unless it is already installed, and returns its folder. [progress] is
     * told how many bytes have arrived and how many there are, so a slow download can be shown as progress
     * rather than a hang.
     */
    suspend fun install(progress: (done: Long, total: Long) -> Unit = { _, _ -> }): Path =
        lock.withLock {
            // A caller that waited on the lock while another installed returns here without
            // downloading.
            if (installed()) return@withLock folder
            // PyPI and the disk are JDK IO, which suspends nowhere: interruptible under a cancelled request
            // rather than finishing its download to throw it away.
            runInterruptible(Dispatchers.IO) { fetch(progress) }
        }

    private fun fetch(progress: (done: Long, total: Long) -> Unit): Path {
        Files.createDirectories(home)
        // Created inside home and named with a leading dot, so removeOtherVersions passes over it.
        val wheel = Files.createTempFile(home, ".debugpy-", ".whl")
        // Kept inside home so the atomic move below stays on one file system; the leading dot also
        // shields it from removeOtherVersions.
        val unpacking = home.resolve(".${release.version}.unpacking")
        try {
            download(wheel, progress)
            // Unzip into a folder beside the ones in use, then rename it into place: the debugpy folder
            // holds the complete release or it does not exist, so two installs racing cannot leave one
            // with half a package.
            unpacking.toFile().deleteRecursively()
            unpack(wheel, unpacking)
            // Clears a leftover folder, such as one lacking __init__.py, so the move never meets
            // an existing target.
            folder.toFile().deleteRecursively()
            Files.move(unpacking, folder, StandardCopyOption.ATOMIC_MOVE)
            // Runs only after the new folder is in place, so an older version is still on disk if
            // anything before this throws.
            removeOtherVersions()
            return folder
        } finally {
            // Whether the install held or not, no half-finished file is left behind to be mistaken for one
            // the next time anyone lists the home.
            Files.deleteIfExists(wheel)
            // After a successful move nothing is left at this path, so this does nothing.
            unpacking.toFile().deleteRecursively()
        }
    }

    private fun download(
        target: Path,
        progress: (Long, Long) -> Unit,
    ) {
        val response =
            try {
                http.send(
                    HttpRequest.newBuilder(release.url).timeout(Duration.ofMinutes(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream(),
                )
            } catch (failure: IOException) {
                // The reason goes to stderr for whoever reads the logs; the answer carries only the short
                // sentence below.
                System.err.println("debugpy install: the download failed: $failure")
                throw DebuggerException(
                    503,
                    "debugpy could not be downloaded: check the connection and try again.",
                )
            }
        if (response.statusCode() != 200) {
            // Closing the unread body releases the connection.
            response.body().close()
            throw DebuggerException(
                503,
                "debugpy could not be downloaded (PyPI answered ${response.statusCode()}).",
            )
        }
        // Bytes are checked before they are believed: a wheel that is not the pinned one is not unpacked
        // at all.
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            DigestInputStream(response.body(), digest).use { input ->
                Files.newOutputStream(target).use { output ->
                    val buffer = ByteArray(1 shl 16)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // The total is the pinned size, so progress has a total even if the server
                        // sends no length.
                        progress(done, release.bytes)
                    }
                }
            }
        } catch (failure: IOException) {
            // The other way an internet connection fails, it begins and then stops
            System.err.println("debugpy install: the download stopped: $failure")
            throw DebuggerException(503, "debugpy's download stopped part way. Try again.")
        }
        // Lowercase hex, two digits per byte: byte -1 gives "ff", byte 10 gives "0a", 64
        // characters in all. The pinned sha256 must be written the same way to match.
        val got = digest.digest().joinToString("") { "%02x".format(it) }
        if (got != release.sha256) {
            throw DebuggerException(
                503,
                "The debugpy that was downloaded is not the published one (its checksum differs), so it was not kept.",
            )
        }
    }

    private fun unpack(
        wheel: Path,
        into: Path,
    ) {
        Files.createDirectories(into)
        // Normalized once so startsWith compares like with like: an entry named "../x.py" resolves
        // beside the folder and fails the check.
        val base = into.toAbsolutePath().normalize()
        ZipInputStream(Files.newInputStream(wheel)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // A wheel is a zip and a zip can carry an entry with a path leading out of the folder: the
                // package does not get to write anything it chooses, anywhere on the computer.
                val target = base.resolve(entry.name).normalize()
                if (!target.startsWith(base)) {
                    throw DebuggerException(
                        503,
                        "The debugpy wheel holds a file outside its folder, so it was not kept.",
                    )
                }
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    // Wheels need not list directory entries, so a file's parent is made here.
                    Files.createDirectories(target.parent)
                    // Reads only up to the end of the current entry.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    private fun removeOtherVersions() {
        val folders =
            Files
                .list(home)
                .use { stream ->
                    stream
                        .filter {
                            // Plain files are left alone, and so is anything whose name begins
                            // with a dot.
                            Files.isDirectory(it) &&
                                it.fileName.toString() != release.version &&
                                !it.fileName.toString().startsWith(".")
                        }.toList()
                }
        for (folder in folders) folder.toFile().deleteRecursively()
    }
}
