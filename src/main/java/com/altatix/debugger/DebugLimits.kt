/*
 * Groups defaulted numeric limits into one immutable value; copy() overrides single limits.
 */
package com.altatix.debugger

data class DebugLimits(
    val depth: Int = 2,
    val stops: Int = 5000,
    val fields: Int = 12,
    val elements: Int = 3,
    val stringChars: Int = 10_000,
    val recordings: Int = 20,
    val sessions: Int = 10,
    val handStepMs: Long = 5000,
)
