/*
 * Adds a JDWP agent to JAVA_TOOL_OPTIONS so a JVM run accepts a debugger, then learns the chosen
 * port from the JVM's output. The plan method builds the environment, and the announced method
 * scans each output line for the listening message.
 */
package com.altatix.debugger.runtime

import com.altatix.client.request.RunConfigurationRequest

internal class JvmDebugSwitch : DebugSwitch {
  override val runtime = "jvm"

  override fun plan(
    definition: RunConfigurationRequest,
    inherited: Map<String, String>,
  ): SwitchPlan {
    // Options from the run definition take precedence over inherited ones; for example, "-Xmx1g"
    // becomes "-Xmx1g " followed by the agent.
    val options = (definition.env[VARIABLE] ?: inherited[VARIABLE] ?: "").trim()
    // When the options already load a JDWP agent, the plan contributes nothing, so no second agent
    // is added.
    if ("-agentlib:jdwp" in options || "-Xrunjdwp" in options) return SwitchPlan.NONE
    return SwitchPlan(
      environment = mapOf(VARIABLE to listOf(options, AGENT).filter { it.isNotEmpty() }.joinToString(" ")),
    )
  }

  override fun announced(line: String): Announcement? {
    val port = LISTENING.find(line)?.groupValues?.get(1)?.toIntOrNull() ?: return null
    return Announcement.Attach(port.toString())
  }

  companion object {
    const val VARIABLE = "JAVA_TOOL_OPTIONS"

    // Port 0 lets the JVM pick any free port; the announcement below reveals which.
    const val AGENT = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0"

    private val LISTENING = Regex("""Listening for transport dt_socket at address: (?:\S*:)?(\d+)""")
  }
}
