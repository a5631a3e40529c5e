package com.altatix.client.response

/** A frame of a recorded stack. */
data class DebugFrameResponse(
    val function: String,
    val file: String?,
    val line: Int,
)
