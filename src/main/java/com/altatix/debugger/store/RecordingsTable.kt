/*
 * Declares, for the Exposed SQL library, the columns a saved recording is stored in; text columns
 * take any length, while varchar ones are capped.
 */
package com.altatix.debugger.store

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * The `recordings` table: one row per saved recording, keyed by [id].
 */
public object RecordingsTable : Table("recordings") {
    /**
     * Capped at 40 characters like run_id; being the primary key, a second row with the same id is
     * refused.
     */
    public val id: Column<String> = varchar("id", 40)
    public val root: Column<String> = text("root")
    public val at: Column<Long> = long("at")
    public val runId: Column<String> = varchar("run_id", 40)
    public val file: Column<String> = text("file")
    public val line: Column<Int> = integer("line")
    public val function: Column<String> = text("function")
    public val thread: Column<String> = text("thread")
    public val state: Column<String> = varchar("state", 20)
    public val stops: Column<Int> = integer("stops")
    /**
     * The only nullable column, so a row may have no outcome.
     */
    public val outcome: Column<String?> = text("outcome").nullable()
    public val threw: Column<Boolean> = bool("threw")
    public val value: Column<String> = text("value")

    override val primaryKey: Table.PrimaryKey =
        PrimaryKey(id)
}
