package com.altatix.debugger.runtime

import java.nio.file.Files
import java.nio.file.Path

/** A private directory for the one socket a debuggee listens on. */
class DebugSocket private constructor(val path: Path) : AutoCloseable {

    /** Deletes the socket and its directory. */
    override fun close() {
        // The socket goes first, because a directory that is not empty cannot be deleted.
        Files.deleteIfExists(path)
        Files.deleteIfExists(path.parent)
    }

    companion object {
        fun create(): DebugSocket {
            // Only the directory is created here, and the socket file is left for the debuggee to
            // create.
            val path = Files.createTempDirectory(Path.of("/tmp"), "wtfc-dap-").resolve("debug")
            return DebugSocket(path)
        }
    }
}
