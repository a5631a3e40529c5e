package com.altatix.debugger.dap

import com.altatix.debugger.ExceptionBreaks

/**
 * Go. Uncaught breaks map to the offered panic filters;
 * caught breaks map to a breakpoint on the panic function.
 */
class GoFlavor : DapFlavor {

    override val runtime = "go"
    override val adapter = "go"
    override val extensions: Set<String> = setOf("go")

    /** `dlv debug --accept-multiclient` keeps serving, and keeps the program, after a client leaves. */
    override val lingers = true

    /** Attaches in remote mode without stopping on entry. */
    override fun attach(): Map<String, Any> = mapOf("request" to "attach", "mode" to "remote", "stopOnEntry" to false)

    /**
     * Only filters the adapter offers are sent, in UNCAUGHT order. Caught breaks add no filter
     * here.
     */
    override fun exceptionFilters(breaks: ExceptionBreaks, offered: Set<String>) =
        if (breaks.uncaught) UNCAUGHT.filter { it in offered } else emptyList()

    /**
     * Caught breaks stop on the panic function itself, because no offered filter is used for them.
     */
    override fun panicFunctions(breaks: ExceptionBreaks) =
        if (breaks.caught) listOf("runtime.gopanic") else emptyList()

    private companion object {
        val UNCAUGHT = listOf("unrecovered-panic", "runtime-fatal-throw")
    }
}
