/*
 * Describes one breakpoint; key and fileName derive from file on each read.
 */
package com.altatix.debugger

data class Breakpoint(
    val file: String,
    val line: Int,
    val hold: Boolean = false,
    val mode: String = PAUSE,
    val condition: String? = null,
    val enabled: Boolean = true,
) {
    val key: String get() = "$file:$line"
    /**
     * "src/Main.kt" gives "Main.kt"; a file without '/' comes back unchanged.
     */
    val fileName: String get() = file.substringAfterLast('/')

    companion object {
        const val PAUSE = "pause"
        const val WALK = "walk"
    }
}
