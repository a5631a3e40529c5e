/*
 * Stores debugger recordings in a SQLite file, with summary columns for listing beside the whole
 * recording serialized as JSON. save replaces any row with the same id, then trims the folder to
 * its newest keep rows by start time. history reads only the summary columns, while get decodes
 * the stored JSON. Every query is scoped by the folder stored in root.
 */
package com.altatix.debugger.store

import com.altatix.client.Json
import com.altatix.client.response.DebugHistoryEntryResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.notInSubQuery
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * File-backed recording store: one row per recording, newest [keep] kept per
 * workspace folder.
 */
class SqliteRecordingStore private constructor(
    private val db: SqliteDatabase,
    private val keep: Int,
) : RecordingStore, AutoCloseable {
    override fun save(
        folder: String,
        recording: DebugRecordingResponse,
    ) = db.write {
        val last = recording.stops.lastOrNull()
        // The outcome summarizes the final stop. A "return" stop with returned 42 gives "returns
        // 42", or "returns" when nothing was returned. An "exception" stop without a thrown value
        // gives "throws an exception". Any other kind, or no stops at all, leaves it null.
        val outcome = when (last?.kind) {
            "return" -> last.returned?.let { "returns $it" } ?: "returns"
            "exception" -> "throws ${last.thrown ?: "an exception"}"
            else -> null
        }
        // Deleting first makes re-saving an existing id replace that row instead of adding a
        // second one.
        RecordingsTable.deleteWhere { RecordingsTable.id eq recording.id }
        RecordingsTable.insert {
            it[id] = recording.id
            it[root] = folder
            it[at] = recording.startedAt
            it[runId] = recording.runId
            it[file] = recording.file
            it[line] = recording.line
            it[function] = recording.function
            it[thread] = recording.thread
            it[state] = recording.state
            it[stops] = recording.stops.size
            it[RecordingsTable.outcome] = outcome
            // A recording without stops counts as not thrown.
            it[threw] = last?.kind == "exception"
            it[value] = Json.write(recording)
        }
        // Drop everything in this folder beyond the newest [keep] recordings.
        val newest = RecordingsTable.select(RecordingsTable.id)
            .where { RecordingsTable.root eq folder }
            .orderBy(RecordingsTable.at, SortOrder.DESC)
            .limit(keep)
        // Rows outside the newest keep by start time are removed. With keep of 0 the subquery is
        // empty, so the folder is emptied, including the row just inserted.
        RecordingsTable.deleteWhere { (RecordingsTable.root eq folder) and (RecordingsTable.id notInSubQuery newest) }
        Unit
    }

    /**
     * Returns at most limit summaries, newest first, without reading the JSON column.
     */
    override fun history(folder: String, limit: Int): List<DebugHistoryEntryResponse> =
        db.read {
            RecordingsTable
                .select(
                    RecordingsTable.id,
                    RecordingsTable.runId,
                    RecordingsTable.file,
                    RecordingsTable.line,
                    RecordingsTable.function,
                    RecordingsTable.thread,
                    RecordingsTable.state,
                    RecordingsTable.stops,
                    RecordingsTable.outcome,
                    RecordingsTable.threw,
                    RecordingsTable.at,
                )
                .where { RecordingsTable.root eq folder }
                .orderBy(RecordingsTable.at, SortOrder.DESC)
                .limit(limit)
                .map {
                    DebugHistoryEntryResponse(
                        id = it[RecordingsTable.id],
                        runId = it[RecordingsTable.runId],
                        file = it[RecordingsTable.file],
                        line = it[RecordingsTable.line],
                        function = it[RecordingsTable.function],
                        thread = it[RecordingsTable.thread],
                        state = it[RecordingsTable.state],
                        stops = it[RecordingsTable.stops],
                        outcome = it[RecordingsTable.outcome],
                        threw = it[RecordingsTable.threw],
                        startedAt = it[RecordingsTable.at],
                    )
                }
        }

    /**
     * Both folder and id must match, so an id saved under another folder yields null.
     */
    override fun get(folder: String, id: String): DebugRecordingResponse? = db.read {
        RecordingsTable
            .selectAll()
            .where { (RecordingsTable.root eq folder) and (RecordingsTable.id eq id) }
            .firstOrNull()
            ?.let { Json.mapper.readValue(it[RecordingsTable.value], DebugRecordingResponse::class.java) }
    }

    override fun clear(folder: String) = db.write {
        RecordingsTable.deleteWhere { RecordingsTable.root eq folder }
        Unit
    }

    override fun close() = db.close()

    companion object {
        // Default number of recordings kept per folder when open is called without keep.
        const val KEEP = 200

        fun open(
            dataDir: Path,
            keep: Int = KEEP,
        ): SqliteRecordingStore {
            // The database is debugger.db inside dataDir, with a version 1 schema holding the one
            // recordings table.
            val db = SqliteDatabase.open(
                dataDir.resolve("debugger.db"),
                SqliteDatabase.Schema(
                    version = 1,
                    tables = listOf(RecordingsTable),
                    name = "debugger",
                ),
            )
            return SqliteRecordingStore(db, keep)
        }
    }
}
