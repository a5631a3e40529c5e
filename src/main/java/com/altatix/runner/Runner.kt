/*
 * Declares what callers can do with runs: watch them as a state flow, register instruments that
 * are offered runs started later, list a folder's saved configurations, start a run with extra
 * environment, add output to a run, and stop one run or every run of a configuration. Errors with
 * a status come as RunnerException, where 409 goes with the `busy` answer of startWith.
 */
package com.altatix.runner

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.runner.instrument.RunInstrument
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

/** Starts run configurations as processes and follows their runs. */
interface Runner {
    /** The runs, newest first: those still going and those that ended. */
    val runs: StateFlow<List<RunResponse>>

    /** Has [instrument] offered every run that starts from now on. */
    fun register(instrument: RunInstrument)

    /** The saved configurations of [folder]. */
    suspend fun configurations(folder: Path): List<RunConfigurationResponse>

    /** Starts a run of the configuration with [env] laid over its own; [busy] is the answer while one of its runs still stops. */
    suspend fun startWith(configurationId: String, env: Map<String, String>, busy: String): RunResponse

    /** Adds [text] to the output of the run [runId], as if its process had written it to [stream]. */
    suspend fun output(runId: String, stream: String, text: String)

    /**
     * Stops the run [runId]; by the probe contract, a probe following that run hears stopping
     * before its process is ended.
     */
    suspend fun stop(runId: String)

    /**
     * Stops the runs of the configuration [configurationId], the call a caller uses to end
     * everything one configuration started.
     */
    suspend fun stopAll(configurationId: String)
}
