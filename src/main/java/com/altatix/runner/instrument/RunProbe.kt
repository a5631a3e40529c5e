package com.altatix.runner.instrument

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunResponse

/** Follows one run: it says what is started, and hears the output and the end. */
interface RunProbe {
    /** What the run starts instead of the configured definition. */
    val definition: RunConfigurationRequest

    /** A piece of the output, "stdout" or "stderr", in the order the process wrote it. */
    fun output(stream: String, text: String)

    /** Called once, after the last output. */
    fun ended(run: RunResponse)

    /** Called when the run is asked to stop, before its process is ended. */
    suspend fun stopping()
}
