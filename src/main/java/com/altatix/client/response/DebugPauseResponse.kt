package com.altatix.client.response

/** A stopped thread: why it stopped ([kind]) and its frames, top first. */
data class DebugPauseResponse(
    val pauseId: String,
    val runId: String,
    val reason: String,
    val threadId: Long,
    val thread: String,
    val kind: String,
    val message: String?,
    val frames: List<DebugLiveFrameResponse>,
)
