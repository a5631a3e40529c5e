package com.altatix.debugger.dap

import com.altatix.debugger.ExceptionBreaks

/**
 * Debugpy. Caught and uncaught breaks map to the offered
 * "raised" and "uncaught" exception filters.
 */
class PythonFlavor : DapFlavor {

    override val runtime = "python"
    override val adapter = "debugpy"
    override val extensions: Set<String> = setOf("py")

    override fun attach(): Map<String, Any> = mapOf(
        "justMyCode" to true,
        // Subprocesses are not debugged.
        "subProcess" to false,
        "redirectOutput" to false,
        "showReturnValue" to true,
    )

    /**
     * If both flags are false or neither filter is offered, the result is empty. A filter the
     * adapter does not offer is silently dropped.
     */
    override fun exceptionFilters(breaks: ExceptionBreaks, offered: Set<String>) =
        listOfNotNull(
            "raised".takeIf { breaks.caught },
            "uncaught".takeIf { breaks.uncaught },
        ).filter { it in offered }
}
