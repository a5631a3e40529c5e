package com.altatix.runner.instrument

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse

/** Is offered each run before its process starts, and may follow it with a probe. */
interface RunInstrument {
    /** Whether only runs of saved configurations are offered. */
    val savedRunsOnly: Boolean get() = false

    /** Called before the process of [run] starts; a probe returned follows that run. */
    fun begin(configuration: RunConfigurationResponse, run: RunResponse): RunProbe?
}
