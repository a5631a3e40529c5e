package com.altatix.debugger

import com.altatix.debugger.runtime.DebugTarget

/**
 * Runs one target until it ends, then unpublishes it and refreshes the verified and
 * paused state.
 */
internal class AttachTargetRun(
    private val target: DebugTarget,
    private val manager: DefaultDebugManager,
) {
    suspend operator fun invoke() {
        try {
            target.run()
        } finally {
            // This runs however the target ends, so it is always unpublished before listeners
            // refresh.
            manager.targets.remove(target)
            manager.targetRuns.remove(target)
            manager.listener.verifiedChanged()
            manager.publishPaused()
        }
    }
}
