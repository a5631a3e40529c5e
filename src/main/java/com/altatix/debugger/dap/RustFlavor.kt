package com.altatix.debugger.dap

import com.altatix.debugger.ExceptionBreaks

/**
 * lldb-dap attached to the already running process by pid. Source extensions
 * include C and C++ as well as Rust.
 */
class RustFlavor(private val pid: Long) : DapFlavor {

    override val runtime = "rust"

    /**
     * This is the same adapter as NativeFlavor, but it attaches to a running pid instead of
     * launching.
     */
    override val adapter = "lldb-dap"
    /**
     * Unlike NativeFlavor, this set omits "cxx", "c++" and the extra header extensions.
     */
    override val extensions: Set<String> = setOf("rs", "c", "cc", "cpp", "h", "hpp")

    /** Attaches by pid rather than by executable path. */
    override fun attach(): Map<String, Any> = mapOf("pid" to pid)

    /** Any exception break sets a breakpoint on `rust_panic`. */
    override fun panicFunctions(breaks: ExceptionBreaks): List<String> =
        if (breaks.any) listOf("rust_panic") else emptyList()

    /** No exception filters are requested. */
    override fun exceptionFilters(breaks: ExceptionBreaks, offered: Set<String>): List<String> = emptyList()
}
