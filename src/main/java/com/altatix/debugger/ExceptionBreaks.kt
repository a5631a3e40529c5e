/*
 * Two exception-break flags; any is true when either is set.
 */
package com.altatix.debugger

data class ExceptionBreaks(
    val caught: Boolean = false,
    val uncaught: Boolean = false,
) {
    val any: Boolean get() = caught || uncaught

    companion object {
        val NONE = ExceptionBreaks()
    }
}
