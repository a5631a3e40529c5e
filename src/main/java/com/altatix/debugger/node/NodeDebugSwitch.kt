package com.altatix.debugger.node

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.DebugSwitch
import com.altatix.debugger.runtime.SwitchPlan

/**
 * Node has no switch: it has an environment variable, `NODE_OPTIONS`.
 */
class NodeDebugSwitch : DebugSwitch {
    override val runtime = "node"

    override fun plan(definition: RunConfigurationRequest, inherited: Map<String, String>): SwitchPlan {
        // The variable meant for the project adds to whatever is already set, whoever set it:
        // the existing value is the user's, not ours to replace.
        val existing = (definition.env[VARIABLE] ?: inherited[VARIABLE]).orEmpty().trim()
        // Any value mentioning `--inspect`, such as `--inspect-brk`, counts as already set, and
        // nothing is added.
        if ("--inspect" in existing) return SwitchPlan.NONE

        val options = listOf(existing, FLAG).filter { it.isNotEmpty() }.joinToString(" ")
        return SwitchPlan(mapOf(VARIABLE to options))
    }

    override fun announced(line: String): Announcement? = LISTENING.find(line)?.let { Announcement.Attach(it.groupValues[1]) }

    companion object {
        const val VARIABLE = "NODE_OPTIONS"

        /** Loopback, and a free port. */
        const val FLAG = "--inspect=127.0.0.1:0"

        /**
         * Only a loopback address matches, and the whole URL is captured.
         */
        private val LISTENING = Regex("""^Debugger listening on (ws://127\.0\.0\.1:\d+/[0-9a-fA-F-]+)\s*$""")
    }
}
