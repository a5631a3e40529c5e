package com.altatix.debugger.store

import com.altatix.client.response.DebugHistoryEntryResponse
import com.altatix.client.response.DebugRecordingResponse

/**
 * Where debug recordings are kept, per folder, and paged back through afterwards. [NONE] keeps nothing.
 */
public interface RecordingStore {

    /** Saves one recording under the folder it came from. */
    public fun save(folder: String, recording: DebugRecordingResponse)

    /** The saved recordings for a folder, at most [limit] of them; empty when there are none. */
    public fun history(folder: String, limit: Int): List<DebugHistoryEntryResponse>

    /** The recording an id names in this folder, or null when this folder has no such one. */
    public fun get(folder: String, id: String): DebugRecordingResponse?

    /** Takes a folder's recordings away. */
    public fun clear(folder: String)

    public companion object {
        /** Saves nothing. */
        public val NONE: RecordingStore = object : RecordingStore {
            // The recording is dropped, so neither history nor get will find it.
            override fun save(folder: String, recording: DebugRecordingResponse) {
            }

            // Always empty, whatever limit is asked for.
            override fun history(folder: String, limit: Int): List<DebugHistoryEntryResponse> = emptyList()

            // Null for every id, just as for an id the folder lacks.
            override fun get(folder: String, id: String): DebugRecordingResponse? = null

            // Nothing was kept, so there is nothing to remove.
            override fun clear(folder: String) {
            }
        }
    }
}
