package com.altatix.debugger.store

import com.altatix.debugger.Breakpoint

/**
 * Where breakpoints are kept between sessions, per folder, with the condition, mode and enabled state they carry.
 * [NONE] keeps nothing.
 */
public interface BreakpointStore {

    /** The breakpoints saved for a folder; empty when there are none. */
    public fun load(folder: String): List<Breakpoint>

    /** Saves the breakpoints for a folder, replacing whatever was saved for it before. */
    public fun save(folder: String, breakpoints: List<Breakpoint>)

    public companion object {
        /** Remembers nothing. */
        public val NONE: BreakpointStore = object : BreakpointStore {
            // Every folder reads as empty, so each session starts without breakpoints.
            override fun load(folder: String): List<Breakpoint> = emptyList()

            // The list is dropped, so a later load still returns nothing.
            override fun save(folder: String, breakpoints: List<Breakpoint>) {
            }
        }
    }
}
