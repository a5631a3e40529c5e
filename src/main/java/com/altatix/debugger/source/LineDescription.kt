package com.altatix.debugger.source

/** A source line described for output: the code on it, and the function it belongs to. */
data class LineDescription(
    /** The code written on the line; null when the line is missing, blank or unreadable. */
    val code: String?,
    /** The function declaring the line; null when it can't be read from the symbols. */
    val function: String?
)
