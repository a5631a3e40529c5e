package com.altatix.debugger

import com.altatix.client.response.DebugRecordingResponse
import com.altatix.debugger.runtime.TargetListener
import kotlinx.coroutines.flow.update

/**
 * Forwards a target's observations into the manager: recordings are kept and broadcast,
 * and offered for keeping when their run's folder is known.
 */
class DefaultDebugManagerListener(
    private val manager: DefaultDebugManager,
) : TargetListener {
    override fun pausedChanged() = manager.publishPaused()

    override fun recorded(recording: DebugRecordingResponse) {
        // Newest first, replacing an earlier copy of the same recording, capped at the limit.
        manager.kept.update { (listOf(recording) + it.filterNot { earlier -> earlier.id == recording.id }).take(manager.limits.recordings) }
        manager.changes.tryEmit(recording)
        // Runs with no known folder are not offered. trySend never suspends, so a full channel
        // drops the offer.
        manager.runFolders[recording.runId]?.let { manager.toKeep.trySend(it to recording) }
    }

    /**
     * The counter always changes, so a state flow emits every bump.
     */
    override fun verifiedChanged() { manager.verifiedChanges.update { it + 1 } }
}
