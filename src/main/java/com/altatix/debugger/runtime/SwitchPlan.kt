package com.altatix.debugger.runtime

import com.altatix.client.request.RunLaunch

/** What a switch contributes to a run. */
data class SwitchPlan(
  val environment: Map<String, String> = emptyMap(),
  val launch: RunLaunch? = null,
  val note: String? = null,
  val socket: DebugSocket? = null,
) {
  companion object {
    /**
     * Contributes nothing; returned when a switch leaves the run untouched.
     */
    val NONE = SwitchPlan()
  }
}
