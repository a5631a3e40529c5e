/*
 * Unchecked error carrying a numeric status, such as 400 from StepAction.of, and a message.
 */
package com.altatix.debugger

class DebuggerException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
