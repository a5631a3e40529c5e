package com.altatix.debugger.source

import com.altatix.debugger.SymbolLocator
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.concurrent.ConcurrentHashMap

/**
 * Describes source lines for output: the actual line of code, and the function it belongs to.
 * The code comes from reading the file at the line; the function from [SymbolLocator].
 * Answers are cached per file and line, and re-read once the file's modification time changes.
 */
class LineDescriber(
    private val root: () -> Path?,
    private val symbols: SymbolLocator
) {
    private val known = ConcurrentHashMap<String, Known>()

    fun describe(file: String, line: Int): LineDescription {
        val path = root()?.resolve(file) ?: return NOTHING
        val modified =
            try {
                Files.getLastModifiedTime(path)
            } catch (_: Exception) {
                // A missing or unreadable file is not cached, so it is checked again on the next
                // call.
                return NOTHING
            }
        val key = "$path:$line"
        // A cached answer counts only while the file's modification time is unchanged; otherwise
        // it is rebuilt and replaced.
        known[key]?.takeIf { it.modified == modified }?.let {
            return it.description
        }
        val code =
            try {
                // Lines are 1-based. A line below 1 makes skip throw, and a line past the end
                // gives null; both leave no code.
                Files.lines(path).use { lines ->
                    lines.skip((line - 1).toLong()).findFirst().orElse(null)
                }?.trim()?.ifEmpty { null }
            } catch (_: Exception) {
                null
            }
        val function =
            try {
                symbols.functionName(file, line)
            } catch (_: Exception) {
                null
            }
        return LineDescription(code, function).also { known[key] = Known(modified, it) }
    }

    private class Known(val modified: FileTime, val description: LineDescription)

    private companion object {
        private val NOTHING = LineDescription(code = null, function = null)
    }
}
