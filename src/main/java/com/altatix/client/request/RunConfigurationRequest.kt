package com.altatix.client.request

/** A run configuration as the user saves it: its name, working folder, environment and launch. */
data class RunConfigurationRequest(
    val name: String,
    val cwd: String,
    val env: Map<String, String>,
    val launch: RunLaunch,
    val attachDebugger: Boolean,
)
