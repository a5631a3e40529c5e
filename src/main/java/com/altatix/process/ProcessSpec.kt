package com.altatix.process

import java.nio.file.Path

/** What to start: the command, where, and with what environment. */
data class ProcessSpec(
    /** The program and its arguments. */
    val command: List<String>,
    /** The working folder; the caller's when null. */
    val cwd: Path? = null,
    /** Laid over the inherited environment. */
    val environment: Map<String, String> = emptyMap(),
    /** Whether stderr is merged into the output [ProcessConnection.receive] gives. */
    val pipeline: Boolean = false,
)
