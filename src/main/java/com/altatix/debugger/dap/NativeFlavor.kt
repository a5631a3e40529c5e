/*
 * Supplies the lldb-dap settings for starting a native C or C++ program from a run configuration,
 * with the executable path and working directory taken relative to the given cwd.
 */
package com.altatix.debugger.dap

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.ExceptionBreaks
import java.nio.file.Path

class NativeFlavor(private val definition: RunConfigurationRequest, private val cwd: Path) : DapFlavor {

    override val runtime = "native"

    override val adapter = "lldb-dap"

    override val extensions: Set<String> =
        setOf("c", "cc", "cpp", "cxx", "c++", "h", "hh", "hpp", "hxx", "h++", "ipp", "tpp", "inl")

    override val request: String = "launch"

    override fun attach(): Map<String, Any> {
        // Throws NullPointerException when the run configuration has no executable.
        val executable = definition.launch.executable!!
        return mapOf(
            // Executable path is resolved against the working directory
            "program" to cwd.resolve(executable).normalize().toString(),
            "args" to definition.launch.args,
            "cwd" to cwd.toString(),
            "env" to definition.env,
            "disableASLR" to false,
        )
    }

    /** No exception filters are requested. */
    override fun exceptionFilters(breaks: ExceptionBreaks, offered: Set<String>): List<String> = emptyList()
}
