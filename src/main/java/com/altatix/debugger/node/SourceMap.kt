package com.altatix.debugger.node

import com.altatix.client.Json
import com.altatix.jackson.mapElements
import java.net.URI
import java.nio.file.Path

/**
 * A V3 source map, reduced to what the debugger needs: compiled position ↔ original position, and the
 * sources it covers. Indexed maps (`sections`) are not supported.
 */
internal class SourceMap private constructor(
    val sources: List<Path>,
    private val lines: List<IntArray>,        // per compiled line: (compiledColumn, sourceIndex, originalLine, originalColumn) * N
    private val starts: Map<Long, Long>,      // (source, originalLine) → compiled (line << 32 | column)
) {

    /** Where [line]:[column] originates, if anywhere. [line] and [column] are 0-based; the returned line is 1-based. */
    fun original(line: Int, column: Int): Pair<Path, Int>? {
        val segments = lines.getOrNull(line) ?: return null
        // The first mapped segment is the fallback when none starts at or before `column`; -1 means none yet.
        var fallback = -1
        var found = -1
        for (i in segments.indices step 4) {
            // Unmapped segments are never a hit, neither as match nor as fallback.
            if (segments[i + 1] < 0) continue
            if (fallback < 0) fallback = i
            // This relies on segments being in column order. Stopping at the first one past
            // `column` leaves the last one at or before it.
            if (segments[i] > column) break
            found = i
        }
        val hit = if (found >= 0) found else fallback
        if (hit < 0) return null
        val file = sources.getOrNull(segments[hit + 1]) ?: return null
        return file to (segments[hit + 2] + 1)
    }

    /** The first compiled position a source line produces. [line] is 1-based; the result is 0-based. */
    fun generated(source: Path, line: Int): Pair<Int, Int>? {
        val index = sources.indexOf(source)
        if (index < 0) return null
        // Keys store 0-based original lines.
        val hit = starts[key(index, line - 1)] ?: return null
        return (hit ushr 32).toInt() to (hit and 0xffffffffL).toInt()
    }

    companion object {
        private const val BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

        private val DIGITS = IntArray(128) { -1 }.also { table ->
            BASE64.forEachIndexed { index, c -> table[c.code] = index }
        }

        /**
         * Parses a source map. `null` when there is nothing usable.
         */
        fun parse(json: String, base: Path): SourceMap? {
            val tree = runCatching { Json.mapper.readTree(json) }.getOrNull() ?: return null
            if (tree.get("version")?.asInt() != 3 || tree.has("sections")) return null

            val root = tree.get("sourceRoot")?.asString().orEmpty()
            val sources = mapElements(tree.get("sources") ?: return null) { source(root, it.asString(), base) } ?: return null
            // A bad character makes `decode` throw, which turns into a null map here.
            val lines = runCatching { decode(tree.get("mappings")?.asString().orEmpty()) }.getOrNull() ?: return null

            val starts = HashMap<Long, Long>()
            lines.forEachIndexed { line, segments ->
                var i = 0
                while (i < segments.size) {
                    if (segments[i + 1] >= 0) {
                        val at = (line.toLong() shl 32) or segments[i].toLong()
                        val where = key(segments[i + 1], segments[i + 2])
                        // Line sits in the high 32 bits, so the minimum is the earliest line, then
                        // the earliest column on it.
                        starts.merge(where, at) { a, b -> minOf(a, b) }
                    }
                    i += 4
                }
            }
            return SourceMap(sources, lines, starts)
        }

        // Resolves a `sources` entry against `sourceRoot` and [base]; URLs with any other scheme map to no local file.
        private fun source(root: String, name: String, base: Path): Path? {
            // Absolute paths and URLs ignore `sourceRoot`.
            val joined = if (root.isEmpty() || name.startsWith("/") || name.contains("://")) name
                         else "${root.trimEnd('/')}/$name"
            return when {
                joined.startsWith("file://") -> runCatching { Path.of(URI(joined)).normalize() }.getOrNull()
                joined.startsWith("webpack://") -> base.resolve(joined.removePrefix("webpack://").substringAfter('/').removePrefix("./")).normalize()
                joined.contains("://") -> null
                else -> base.resolve(joined).normalize()
            }
        }

        private fun key(source: Int, line: Int) = (source.toLong() shl 32) or line.toLong()

        /**
         * The `mappings` field — segments joined by `;` (one per line), joined by `,` (one per column),
         * each a run of base64 VLQs. Segments without a source get -1 in the source fields.
         */
        internal fun decode(mappings: String): List<IntArray> {
            val out = ArrayList<IntArray>()
            // The mapped columns/lines are zero-based, so -1 is never a position.
            var source = 0
            var origLine = 0
            var origColumn = 0
            // Fixed-length buffer, filled front to back; its unused tail carries stale fields from the previous segment.
            val fields = IntArray(5)

            for (line in mappings.split(';')) {
                // The compiled column restarts at 0 on each line. Source, line and column deltas
                // carry across lines, so they are declared outside the loop.
                var compiledColumn = 0
                val segments = ArrayList<Int>()
                for (segment in line.split(',')) {
                    if (segment.isEmpty()) continue
                    var size = 0
                    var value = 0
                    var shift = 0
                    for (c in segment) {
                        val digit = if (c.code < 128) DIGITS[c.code] else -1
                        require(digit >= 0) { "Bad source map character $c" }
                        value += (digit and 0x1f) shl shift
                        if (digit and 0x20 != 0) shift += 5
                        else {
                            // Sign is in the low bit: digit 3 ("D") gives -1 and digit 2 ("C")
                            // gives 1. Fields past the fifth are counted but dropped.
                            if (size < fields.size) fields[size] = if (value and 1 == 1) -(value ushr 1) else value ushr 1
                            size++
                            value = 0
                            shift = 0
                        }
                    }
                    compiledColumn += fields[0]
                    // Fewer than four fields means the segment has no source, so the -1 markers
                    // keep every segment at four ints.
                    if (size >= 4) {
                        source += fields[1]
                        origLine += fields[2]
                        origColumn += fields[3]
                        segments.addAll(listOf(compiledColumn, source, origLine, origColumn))
                    } else segments.addAll(listOf(compiledColumn, -1, -1, -1))
                }
                // An empty line still adds an empty array, so list index stays equal to compiled
                // line.
                out.add(segments.toIntArray())
            }
            return out
        }
    }
}
