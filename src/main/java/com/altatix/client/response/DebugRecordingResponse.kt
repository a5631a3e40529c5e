package com.altatix.client.response

/** A call recorded at a walk breakpoint at [file]:[line], with each of its stops. */
data class DebugRecordingResponse(
    val id: String,
    val runId: String,
    val file: String,
    val line: Int,
    val function: String,
    val symbolId: String?,
    val thread: String,
    val state: String,
    val stops: List<DebugStopResponse>,
    val note: String?,
    val startedAt: Long,
)
