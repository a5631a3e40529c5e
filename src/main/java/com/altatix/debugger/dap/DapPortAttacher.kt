package com.altatix.debugger.dap

import com.altatix.debugger.runtime.Attacher
import com.altatix.debugger.runtime.DebugTarget
import com.altatix.debugger.runtime.TargetContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Attaches the DAP target of [flavor] to a running DAP server at a TCP port. */
class DapPortAttacher(private val flavor: DapFlavor) : Attacher {

    /**
     * The blocking connect runs on the IO dispatcher, and cancelling the caller interrupts it.
     */
    override suspend fun attach(address: String, context: TargetContext): DebugTarget = runInterruptible(Dispatchers.IO) {
        // The address must be a plain integer port such as "5678"; "host:5678" or an empty string
        // is rejected before any connection is made.
        val port = address.toIntOrNull()
            ?: throw IllegalArgumentException("${flavor.adapter} is attached at a port, not $address.")
        val connection = DapConnection.open(port, flavor.adapter)
        DapTarget(connection, flavor, context)
    }

    companion object {
        /** Attacher for the Python adapter. */
        fun python() = DapPortAttacher(PythonFlavor())

        /** Attacher for the Go adapter. */
        fun go() = DapPortAttacher(GoFlavor())
    }
}
