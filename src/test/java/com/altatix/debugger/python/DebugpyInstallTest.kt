/*
 * Tests DebugpyInstall against a local HTTP server that serves wheels built in memory. release
 * registers a wheel under a path and describes it by its SHA-256 and size. install downloads the
 * wheel, checks it, unpacks it into a folder named for the version under home, and removes other
 * versions. Any failure must surface as 503 and leave home empty.
 */
package com.altatix.debugger.python

import com.altatix.debugger.DebuggerException
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DebugpyInstallTest {
    @TempDir
    lateinit var home: Path

    /** What the server answers at each path; any other path is a 404. */
    private val served = mutableMapOf<String, ByteArray>()
    /**
     * Counts every request, so the test can show that a second install downloads nothing.
     */
    private val requests = AtomicInteger()
    /**
     * Bound to port 0 so the system picks a free port, which is read back through server.address.
     * JUnit makes a new instance per test, so each test gets its own server, stopped afterwards.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.incrementAndGet()
            val body = served[exchange.requestURI.path]
            // A length of -1 tells HttpServer there is no body, which the 404 answer needs.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        start()
    }

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun theServedWheelIsInstalledOnceAndOtherVersionsAreRemoved() = runBlocking {
        // Makes a folder for another version, which the install is expected to remove.
        Files.createDirectories(home.resolve("0.9/debugpy"))
        val wheel = wheel("debugpy/__init__.py", "debugpy-1.0.dist-info/METADATA")
        val install = DebugpyInstall(home, release("/debugpy-1.0.whl", wheel))
        var progress = 0L to 0L

        // The last progress report covers the whole wheel: done and total both equal its size.
        assertEquals(home.resolve("1.0"), install.install { done, total -> progress = done to total })
        assertTrue(install.installed())
        assertEquals(wheel.size.toLong() to wheel.size.toLong(), progress)
        // Only the new version's folder remains.
        assertEquals(listOf("1.0"), Files.list(home).use { paths -> paths.map { it.fileName.toString() }.toList() })

        // Already installed, so nothing is fetched again and the request counter stays at 1.
        install.install()
        assertEquals(1, requests.get())
    }

    @Test
    fun aWrongChecksumAnEntryLeavingTheFolderAndANon200AnswerAre503AndKeepNothing() = runBlocking {
        val good = wheel("debugpy/__init__.py")
        val releases = listOf(
            release("/debugpy-1.0.whl", good).copy(sha256 = "0".repeat(64)),
            release("/escaping.whl", wheel("debugpy/__init__.py", "../escaped.py")),
            release("/debugpy-1.0.whl", good).copy(url = URI("http://127.0.0.1:${server.address.port}/nothing-here.whl")),
        )
        // home is shared by all three cases, so each failure must clean up for the next count of
        // zero to hold.
        for (release in releases) {
            val install = DebugpyInstall(home, release)
            val failure = assertThrows(DebuggerException::class.java) { runBlocking { install.install() } }
            assertEquals(503, failure.status, failure.message)
            // Nothing is left in the home: no wheel, no half-unpacked folder, no escaped file.
            assertEquals(0L, Files.list(home).use { it.count() }, release.url.toString())
            assertFalse(install.installed())
        }
    }

    /** Serves [wheel] at [path] and names it in a release by its checksum and size. */
    private fun release(path: String, wheel: ByteArray): DebugpyRelease {
        served[path] = wheel
        // HexFormat.of() writes lowercase hex.
        val sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(wheel))
        return DebugpyRelease("1.0", URI("http://127.0.0.1:${server.address.port}$path"), sha256, wheel.size.toLong())
    }

    /** A zip holding a line of text under each of [names]. */
    private fun wheel(vararg names: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            for (name in names) {
                // Each entry holds one comment line naming itself. use closes the ZipOutputStream
                // before toByteArray runs, which writes the zip's central directory.
                zip.putNextEntry(ZipEntry(name))
                zip.write("# $name\n".toByteArray())
            }
        }
    }.toByteArray()
}
