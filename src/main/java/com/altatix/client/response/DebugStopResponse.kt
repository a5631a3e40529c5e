package com.altatix.client.response

/** One stop of a recording: a line reached, a return or a throw, with the values and stack there. */
data class DebugStopResponse(
    val index: Int,
    val file: String?,
    val line: Int,
    val function: String,
    val symbolId: String?,
    val depth: Int,
    val kind: String,
    val values: List<DebugValueResponse>,
    val returned: String?,
    val thrown: String?,
    val stack: List<DebugFrameResponse>,
    val thread: String,
    val elapsedMs: Long,
)
