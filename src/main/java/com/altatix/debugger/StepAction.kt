/*
 * Four step commands; of matches names case-insensitively, so "resume" gives RESUME.
 */
package com.altatix.debugger

enum class StepAction {
    OVER,
    INTO,
    OUT,
    RESUME;

    companion object {
        /**
         * Unknown text, including an empty string, throws DebuggerException with status 400.
         */
        fun of(name: String): StepAction =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: throw DebuggerException(400, "A step is over, into, out or resume.")
    }
}
