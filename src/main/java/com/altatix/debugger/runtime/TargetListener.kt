package com.altatix.debugger.runtime

import com.altatix.client.response.DebugRecordingResponse

/**
 * Receives notifications about a target's recordings, breakpoint verification and pause state.
 */
interface TargetListener {
    fun recorded(recording: DebugRecordingResponse)
    fun verifiedChanged()
    /**
     * Empty by default, so listeners need not handle pause changes.
     */
    fun pausedChanged() {}
}
