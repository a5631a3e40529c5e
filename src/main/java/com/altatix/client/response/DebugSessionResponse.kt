package com.altatix.client.response

/** A run being debugged, with the runtimes attached to it and a note while nothing is. */
data class DebugSessionResponse(
    val runId: String,
    val configurationId: String,
    val name: String,
    val runtime: String,
    val state: String,
    val attached: Int = 0,
    val message: String? = null,
)
