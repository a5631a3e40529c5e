package com.altatix.client.response

/** A breakpoint with its line's code and function, whether a target placed it, and what was recorded there. */
data class BreakpointResponse(
    val file: String,
    val line: Int,
    val hold: Boolean,
    val verified: Boolean,
    val code: String?,
    val function: String?,
    val hits: Int,
    val lastStopped: Long?,
    val mode: String,
    val condition: String?,
    val enabled: Boolean,
    val conditionError: String?,
)
