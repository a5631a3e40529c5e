package com.altatix.client.response

/** A kept recording as the history lists it, with its outcome. */
data class DebugHistoryEntryResponse(
    val id: String,
    val runId: String,
    val file: String,
    val line: Int,
    val function: String,
    val thread: String,
    val state: String,
    val stops: Int,
    val outcome: String?,
    val threw: Boolean,
    val startedAt: Long,
)
