package com.altatix.debugger.source

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Maps the source paths a loaded class carries to the known source files under [root].
 * A path that matches no file comes back as no file. Answers are cached per path.
 */
class SourceFiles(private val root: Path, files: Collection<String>) {

    private val byName: Map<String, List<String>> = files.groupBy { it.substringAfterLast('/') }
    /**
     * Misses are wrapped in Answer too, since the map can't hold null, so they are cached as well.
     */
    private val known = ConcurrentHashMap<String, Answer>()

    /**
     * The source file for this class-file path, or null when none can be matched.
     */
    fun file(sourcePath: String): String? = known.computeIfAbsent(sourcePath) { Answer(find(it)) }.file

    private fun find(sourcePath: String): String? {
        // Backslash separators are normalized so paths written either way match.
        val path = sourcePath.replace('\\', '/')
        val candidates = byName[path.substringAfterLast('/')] ?: return null
        // Prefer files whose path equals or ends with the given path, shortest first.
        candidates.filter { it == path || it.endsWith("/$path") }.minWithOrNull(
            compareBy<String> { it.length }.thenBy { it }
        )?.let { return it }
        // Otherwise accept the only file with that name, but only if it declares the expected package.
        val only = candidates.singleOrNull() ?: return null
        // The directory part becomes the package: "com/x/A.kt" expects "com.x", and a bare name
        // expects no package declaration.
        return only.takeIf { declares(it, path.substringBeforeLast('/', "").replace('/', '.')) }
    }

    /** Whether the file's own package declaration matches the class's package. */
    private fun declares(file: String, packageName: String): Boolean = try {
        val declared = Files.newBufferedReader(root.resolve(file)).use { reader ->
            reader.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("package ") }
                ?.removePrefix("package ")?.trim()?.removeSuffix(";")?.trim() ?: ""
        }
        declared == packageName
    } catch (_: Exception) {
        // An unreadable file counts as not declaring the package.
        false
    }

    private class Answer(val file: String?)
}
