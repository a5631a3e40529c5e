/*
 * Tests SqliteRecordingStore, which keeps recordings apart by folder key. save replaces a
 * recording by id and prunes each folder to its newest keep rows. history lists recordings newest
 * first, and get and clear look only at the folder they are given. The outcome shown in history is
 * derived from each recording's last stop.
 */
package com.altatix.debugger.store

import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugStopResponse
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SqliteRecordingStoreTest {
    @TempDir
    lateinit var data: Path

    private fun recording(id: String, startedAt: Long, state: String = "recorded", vararg stops: DebugStopResponse) =
        DebugRecordingResponse(id, "run", "Main.java", 3, "Main.compute", null, "main", state, stops.toList(), null, startedAt)

    private fun stop(kind: String, returned: String? = null, thrown: String? = null) =
        DebugStopResponse(0, "Main.java", 6, "Main.compute", null, 0, kind, emptyList(), returned, thrown, emptyList(), "main", 0)

    @Test
    fun `keeps the newest recordings of each folder apart, replacing one saved again by id`() {
        SqliteRecordingStore.open(data, keep = 2).use { store ->
            store.save("/b", recording("b1", 1))
            // With keep = 2, saving a1 to a3 leaves only a2 and a3.
            for (at in 1L..3L) store.save("/a", recording("a$at", at))
            // Saved again with a new state, it stays one row.
            store.save("/a", recording("a3", 3, "released"))

            // The list is newest first by startedAt, and a3 shows the state it was saved with
            // last.
            assertEquals(listOf("a3" to "released", "a2" to "recorded"), store.history("/a", 10).map { it.id to it.state })
            assertNull(store.get("/a", "a1"))
            // The other folder's recording is neither pruned nor reachable from this folder.
            assertEquals(listOf("b1"), store.history("/b", 10).map { it.id })
            assertNull(store.get("/a", "b1"))

            store.clear("/a")
            assertEquals(emptyList<Any>(), store.history("/a", 10))
            // b1 comes back equal to what was saved.
            assertEquals(recording("b1", 1), store.get("/b", "b1"))
        }
    }

    @Test
    fun `the outcome comes from the last stop`() {
        SqliteRecordingStore.open(data).use { store ->
            store.save("/a", recording("value", 1, "recorded", stop("line"), stop("return", returned = "42")))
            store.save("/a", recording("void", 2, "recorded", stop("return")))
            store.save("/a", recording("threw", 3, "recorded", stop("exception", thrown = "IllegalStateException: bad")))
            store.save("/a", recording("held", 4, "held", stop("line")))

            // A value return reads returns 42, and a void return reads just returns. An exception
            // reads throws with threw set, and a recording whose last stop is a line has no
            // outcome.
            val outcomes = store.history("/a", 10).associate { it.id to (it.outcome to it.threw) }
            assertEquals(
                mapOf(
                    "value" to ("returns 42" to false),
                    "void" to ("returns" to false),
                    "threw" to ("throws IllegalStateException: bad" to true),
                    "held" to (null to false),
                ),
                outcomes,
            )
        }
    }
}
