package com.altatix.client.request

/** How a run configuration starts its program: an executable with its arguments, or a shell command. */
data class RunLaunch(
    val mode: String = "exec",
    val executable: String? = null,
    val args: List<String> = emptyList(),
    val command: String? = null,
)
