package com.altatix.process

/** A started process: its output, its end, and the way to kill it. */
interface ProcessConnection {
    /** The output, held from the first byte; it also holds stderr when the spec asked for a pipeline. */
    fun receive(): ProcessOutput

    /** The stderr output, held from the first byte; it ends at once when stderr is merged into [receive]. */
    fun errors(): ProcessOutput

    /** Ends the process's descendants, then the process, forcibly when they outlive the asking. */
    fun kill()

    /** Waits for the process to end and answers its exit code. */
    suspend fun exitCode(): Int
}
