package com.altatix.client.response

/** A frame of a stopped thread; [file] is relative to the open folder, [source] shows what lies outside it. */
data class DebugLiveFrameResponse(
    val id: String,
    val name: String,
    val file: String?,
    val line: Int,
    val source: String?,
)
