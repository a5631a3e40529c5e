package com.altatix.debugger.python

import java.net.URI
import java.util.Properties

/** The pinned debugpy release this connector may install. */
data class DebugpyRelease(
    val version: String,
    val url: URI,
    val sha256: String,
    val bytes: Long,
) {
    companion object {
        /**
         * The release this build installs, named by debugpy-release.properties: its version, its file, and
         * its published sha256 and size.
         */
        fun pinned(): DebugpyRelease {
            val properties = Properties()
            // The name carries no leading slash, so it is looked up in this class's package.
            val stream =
                DebugpyRelease::class.java.getResourceAsStream("debugpy-release.properties")
                    ?: error("This build names no debugpy release: debugpy-release.properties is missing.")
            stream.use { properties.load(it) }
            // A missing key fails here at load time, and a bytes value that is not a whole number
            // makes toLong throw.
            return DebugpyRelease(
                version = properties.getProperty("version"),
                url = URI(properties.getProperty("url")),
                sha256 = properties.getProperty("sha256"),
                bytes = properties.getProperty("bytes").toLong(),
            )
        }
    }
}
