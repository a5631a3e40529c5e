package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** A saved run configuration of the folder [root]. */
data class RunConfigurationResponse(
    val id: String,
    val root: String,
    val definition: RunConfigurationRequest,
)
