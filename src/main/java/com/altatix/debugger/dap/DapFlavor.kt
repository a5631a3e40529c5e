package com.altatix.debugger.dap

import com.altatix.debugger.ExceptionBreaks

/**
 * The parts of a debug adapter conversation that differ from one adapter to another, so that
 * the conversation they have in common is written once.
 */
interface DapFlavor {

    /** The runtime this flavor debugs. */
    val runtime: String

    /** The debug adapter this flavor talks to. */
    val adapter: String

    /** The extensions this flavor takes on. */
    val extensions: Set<String>

    /**
     * The name the start request goes by; plain `attach` unless a flavor says otherwise.
     */
    val request: String get() = "attach"

    /**
     * Whether the adapter is a server that outlives its program and keeps the program as a client
     * leaves it, stopped and with its breakpoints, as Delve's multi-client server does; no unless a
     * flavor says so.
     */
    val lingers: Boolean get() = false

    /** The arguments of the start request. */
    fun attach(): Map<String, Any?>

    /**
     * Which of the exception filters the adapter [offered] are to be set for the given [breaks].
     */
    fun exceptionFilters(breaks: ExceptionBreaks, offered: Set<String>): List<String>

    /**
     * The functions to stop in for the given [breaks]; none unless a flavor says otherwise.
     */
    fun panicFunctions(breaks: ExceptionBreaks): List<String> = emptyList()
}
