/*
 * Wraps one Exposed Database bound to a SQLite file. open creates the file's folders and connects
 * with a busy timeout set on each new connection. It then runs one write that creates the missing
 * tables and stamps the schema version. read runs a plain transaction. write runs a serializable
 * transaction under this object's lock, so writes made through the object queue one after another
 * while reads go ahead beside them. close removes the database from Exposed's transaction manager.
 */
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * One SQLite file opened through Exposed, with [read] and [write] transactions over it.
 *
 * Writes are serialised inside this process; reads run alongside them.
 */
class SqliteDatabase private constructor(private val database: Database) : AutoCloseable {
    /**
     * The tables a file holds. [version] is recorded in the file's `PRAGMA user_version`; [name]
     * only labels the schema and is not stored, since a file holds one schema.
     */
    data class Schema(val version: Int, val tables: List<Table>, val name: String)

    /**
     * Taken only by write, never by read, so a long read does not hold back a write; being
     * reentrant, the same thread can take it again.
     */
    private val writes = ReentrantLock()

    /** Runs [block] in a transaction and returns its result. */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    /**
     * Runs [block] in a serializable transaction and returns its result. Only one write runs at a
     * time in this process.
     */
    fun <T> write(block: JdbcTransaction.() -> T): T = writes.withLock {
        // SQLite takes one writer at a time. Two write transactions racing in the same process
        // can fail each other with SQLITE_BUSY instead of waiting, so they queue here instead.
        transaction(database, transactionIsolation = Connection.TRANSACTION_SERIALIZABLE) { block() }
    }

    /**
     * Forgets the database. Each transaction opens and closes its own connection, so no
     * connection is left open.
     */
    override fun close() {
        // Unregisters the database from Exposed's TransactionManager; the file and its rows stay
        // on disk.
        TransactionManager.closeAndUnregister(database)
    }

    /**
     * open is the only way to build an instance, because the constructor is private.
     */
    companion object {
        /**
         * Opens the file at [path], creating it and its parent folders when missing, creates the
         * [schema]'s tables that are missing and records the schema's version.
         */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            // Made absolute so that parent is not null for a bare name such as `app.db`, which
            // createDirectories needs.
            val file = path.toAbsolutePath()
            // Does nothing when the folders already exist.
            Files.createDirectories(file.parent)
            // setupConnection runs on each connection Exposed opens, so every transaction, read or
            // write, gets the 5-second busy timeout.
            val database = Database.connect(
                "jdbc:sqlite:$file",
                driver = "org.sqlite.JDBC",
                setupConnection = { connection ->
                    // Every transaction gets a fresh connection, and a read can meet a write in
                    // progress: waiting up to 5 seconds for its lock beats failing at once.
                    connection.createStatement().use { it.execute("PRAGMA busy_timeout = 5000") }
                },
            )
            // Built before the schema step so that step can go through write and its lock like any
            // other write.
            val opened = SqliteDatabase(database)
            // If creating tables or setting the version throws, the exception leaves open and no
            // instance is returned.
            opened.write {
                // Creates only the tables that are missing, so reopening a file keeps its rows.
                // The version is written on every open, so a file first opened with version 1 and
                // later with version 2 ends up stamped 2.
                SchemaUtils.create(*schema.tables.toTypedArray())
                // Exposed would run a PRAGMA as a query, which fails for an assignment, so the
                // statement type is given.
                exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
            }
            // The schema step has committed by now, so the first caller sees the tables.
            return opened
        }
    }
}
