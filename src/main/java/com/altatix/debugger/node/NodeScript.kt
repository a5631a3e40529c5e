/*
 * Models one script V8 has loaded, for the Node debugger. The factory builds it from a scriptId,
 * the script's URL and its source map URL, and resolves a local path, a project-relative name and,
 * when one can be read, the map. Breakpoint code asks holds and position to turn a project line
 * into a script location, and paused frames are turned back into project lines with original. All
 * project paths go through the shared TargetContext.
 */
package com.altatix.debugger.node

import com.altatix.debugger.runtime.TargetContext
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.text.Charsets.UTF_8

/**
 * A script V8 has loaded: where it lies on this machine, which project file it is, and the source
 * map that leads from its compiled lines back to the files it was made from.
 */
internal class NodeScript private constructor(
    /** The V8 scriptId, sent back in a location's `scriptId`. */
    val id: String,
    /** The script on this machine; null for Node's own code, eval code and remote URLs. */
    val path: Path?,
    /** The script's project-relative path; null outside the project. */
    val file: String?,
    /** The script's source map; null when it names none, or it could not be read. */
    val map: SourceMap?,
    private val context: TargetContext,
) {
    // Resolved once, on first use: a map may name hundreds of sources, and every breakpoint asks
    // every script.
    private val realSources: List<Path?> by lazy { map?.sources.orEmpty().map(::real) }

    /** True when breakpoints in the project-relative [file] may land in this script. */
    fun holds(file: String): Boolean = file == this.file || source(file) != null

    /**
     * The 0-based (lineNumber, columnNumber) in this script for the 1-based [line] of the project
     * [file], or null when the script has no code for it.
     */
    fun position(file: String, line: Int): Pair<Int, Int>? {
        // The map is asked first: a script run by ts-node or tsx names itself as its source, yet
        // V8 runs the compiled text, whose lines are not the file's.
        source(file)?.let { return map?.generated(it, line) }
        return if (file == this.file) (line - 1) to 0 else null
    }

    /**
     * Where the 0-based [line] and [column] of this script come from: the project-relative file or
     * null, the 1-based line, and the path to show when the file is outside the project.
     */
    fun original(line: Int, column: Int): Triple<String?, Int, String?>? {
        // A mapped position whose source lies outside the project has no relative name, so its
        // full path is returned as the one to show.
        map?.original(line, column)?.let { (source, at) ->
            val relative = context.relative(source.toString())
            return Triple(relative, at, if (relative == null) source.toString() else null)
        }
        return file?.let { Triple(it, line + 1, null) }
    }

    /** The entry of the map's sources that is the project [file], if the map names it. */
    private fun source(file: String): Path? {
        val sources = map?.sources ?: return null
        val absolute = context.absolute(file)
        if (absolute in sources) return absolute
        // A project reached through a symlink may be named one way by the editor and the other by
        // the map.
        val real = real(absolute) ?: return null
        // realSources holds the real paths of the sources at the same positions, so the index
        // found picks the entry as the map names it; indexOf gives -1 when the path is absent, and
        // getOrNull turns that into null.
        return sources.getOrNull(realSources.indexOf(real))
    }

    companion object {
        fun of(id: String, url: String, sourceMapUrl: String, context: TargetContext): NodeScript {
            val path = when {
                // A file URL that cannot be turned into a path yields no path rather than failing
                // the script.
                url.startsWith("file://") -> runCatching { Path.of(URI(url)) }.getOrNull()
                url.startsWith("/") -> Path.of(url)
                else -> null
            }
            // A script without a path is dropped by its caller, so its map is not read.
            val map = path?.let { map(sourceMapUrl, it) }
            return NodeScript(id, path, path?.let { context.relative(it.toString()) }, map, context)
        }

        /** The map [url] names for [script]; null when there is none, or it cannot be read. */
        private fun map(url: String, script: Path): SourceMap? {
            // An empty sourceMapURL means the script names no map.
            if (url.isEmpty()) return null
            val folder = script.parent ?: return null
            return runCatching {
                if (url.startsWith("data:")) return@runCatching SourceMap.parse(inline(url), folder)
                // Resolved as a URL against the script's own, so a relative name lands in the
                // script's folder and a `file:` URL stays where it points.
                val at = script.toUri().resolve(url)
                // Only maps on this machine are read; an http URL, for one, gives no map.
                if (at.scheme != "file") return@runCatching null
                val file = Path.of(at)
                // The map's own folder is passed, so its relative source names resolve from where
                // the map lies rather than from the script.
                SourceMap.parse(Files.readString(file), file.parent)
            }.getOrNull()
        }

        /** The text of a `data:` URL, which is `data:<type>[;base64],<data>`. */
        private fun inline(url: String): String {
            val header = url.substringBefore(',')
            val data = url.substringAfter(',')
            if (header.endsWith(";base64")) return String(Base64.getDecoder().decode(data), UTF_8)
            // Percent-encoding keeps a "+" as it is, whereas URLDecoder would read it as a space.
            return URLDecoder.decode(data.replace("+", "%2B"), UTF_8)
        }

        /**
         * toRealPath throws for a path that does not exist, and that becomes null here.
         */
        private fun real(path: Path): Path? = runCatching { path.toRealPath() }.getOrNull()
    }
}
