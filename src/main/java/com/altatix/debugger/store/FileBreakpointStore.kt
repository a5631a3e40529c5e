package com.altatix.debugger.store

import com.altatix.client.Json
import com.altatix.debugger.Breakpoint
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * A [BreakpointStore] kept in one JSON file: every folder's breakpoints under the path of that folder.
 *
 * It is read whole and rewritten whole on every save.
 */
public class FileBreakpointStore(private val file: Path) : BreakpointStore {

    override fun load(folder: String): List<Breakpoint> {
        val saved = read()[folder].orEmpty()
        // Fields a saved entry lacked arrive with Saved's defaults, so an older entry loads
        // enabled.
        return saved.map { Breakpoint(it.file, it.line, it.hold, it.mode, it.condition, it.enabled) }
    }

    /** An empty list removes the folder's entry from the file. */
    override fun save(folder: String, breakpoints: List<Breakpoint>) {
        // The other folders' entries are read first so that the whole-file rewrite keeps them.
        val all = read().toMutableMap()
        if (breakpoints.isEmpty()) {
            all.remove(folder)
        } else {
            all[folder] = breakpoints.map {
                Saved(it.file, it.line, it.hold, it.mode, it.condition, it.enabled)
            }
        }
        // The first save can come before the file's directory exists.
        Files.createDirectories(file.parent)
        // Written beside the file and moved into it whole: whatever stopped it afterwards has cost a copy of the file,
        // and never half of one.
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.write(tmp, Json.mapper.writeValueAsBytes(Saves(all)))
        // The temporary file sits in the same directory, keeping the move on one file system as
        // ATOMIC_MOVE needs.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Every folder's saved breakpoints; empty when the file is missing or cannot be read. */
    private fun read(): Map<String, List<Saved>> {
        if (!Files.exists(file)) return emptyMap()
        return try {
            Json.mapper.readValue(Files.readAllBytes(file), Saves::class.java).folders
        } catch (e: Exception) {
            System.err.println(
                "Debugger: could not read the saved breakpoints in $file; starting with none. " +
                    "${e::class.simpleName}: ${e.message}"
            )
            emptyMap()
        }
    }

    /**
     * The file holds one object whose `folders` key maps each folder to its list; a missing key
     * reads as empty.
     */
    private data class Saves(
        val folders: Map<String, List<Saved>> = emptyMap(),
    )

    /**
     * One saved breakpoint. Every field has a default, so an entry missing a field still reads; `enabled` defaults
     * to true.
     */
    private data class Saved(
        val file: String = "",
        val line: Int = 0,
        val hold: Boolean = false,
        val mode: String = Breakpoint.PAUSE,
        val condition: String? = null,
        val enabled: Boolean = true,
    )
}
