/*
 * Attaches to a local JVM's JDWP agent on the IO dispatcher, where cancellation interrupts the
 * blocking attach: it reads a port from the address, fills in the SocketAttach connector's
 * arguments and wraps the resulting VirtualMachine in a JvmTarget.
 */
package com.altatix.debugger.jvm

import com.altatix.debugger.runtime.Attacher
import com.altatix.debugger.runtime.DebugTarget
import com.altatix.debugger.runtime.TargetContext
import com.sun.jdi.Bootstrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Attaches to a running JVM through JDI: a SocketAttach connector reaches the debuggee's
 * JDWP agent at `127.0.0.1:<port>`.
 */
class JvmAttacher : Attacher {
  override suspend fun attach(
    address: String,
    context: TargetContext,
  ): DebugTarget = runInterruptible(Dispatchers.IO) {
    // Only a bare number counts as a port, so an address like host:port is rejected.
    val port = address.toIntOrNull()
      ?: throw IllegalArgumentException("A JVM is attached at a port, not $address.")
    val connector = Bootstrap.virtualMachineManager().attachingConnectors()
      .first { it.name() == CONNECTOR }
    val arguments = connector.defaultArguments()
    arguments.getValue("hostname").setValue(LOOPBACK)
    arguments.getValue("port").setValue(port.toString())
    // The timeout is set only when the connector offers that argument.
    arguments["timeout"]?.setValue(TIMEOUT_MS.toString())
    JvmTarget(connector.attach(arguments), context)
  }

  private companion object {
    const val CONNECTOR = "com.sun.jdi.SocketAttach"
    const val LOOPBACK = "127.0.0.1"
    const val TIMEOUT_MS = 10_000
  }
}
