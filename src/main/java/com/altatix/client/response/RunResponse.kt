package com.altatix.client.response

/** One run of a configuration; its state is "starting", "running", "stopping", then an end state. */
data class RunResponse(
    val id: String,
    val configurationId: String,
    val name: String,
    val state: String,
    val exitCode: Int? = null,
)
