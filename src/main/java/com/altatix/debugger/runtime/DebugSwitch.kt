package com.altatix.debugger.runtime

import com.altatix.client.request.RunConfigurationRequest
import java.nio.file.Path

/** The recipe for starting something under a debugger. */
interface DebugSwitch {

    /**
     * This name becomes DebugRuntime.id.
     */
    val runtime: String

    /**
     * Everything needed to run [definition] under this debugger.
     *
     * [inherited] is the environment the program would otherwise get.
     */
    fun plan(definition: RunConfigurationRequest, inherited: Map<String, String>): SwitchPlan

    /**
     * Like the two-argument [plan], also given the project [root] and the working directory [cwd];
     * by default both are ignored.
     */
    fun plan(
        definition: RunConfigurationRequest,
        inherited: Map<String, String>,
        root: Path,
        cwd: Path,
    ): SwitchPlan {
        // By default this delegates, so a switch that needs neither path only implements the
        // two-argument plan.
        return plan(definition, inherited)
    }

    /** What a line read off the program announces, or null when it announces nothing. */
    fun announced(line: String): Announcement?
}
