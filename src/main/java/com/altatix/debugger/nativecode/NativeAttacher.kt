/*
 * Connects to lldb-dap's Unix domain socket at the given path on the IO dispatcher, where
 * cancellation interrupts the blocking open. The connection is wrapped in a DapTarget together
 * with a NativeFlavor built from the run definition and the working directory.
 */
package com.altatix.debugger.nativecode

import com.altatix.debugger.DebuggerException
import com.altatix.debugger.dap.DapConnection
import com.altatix.debugger.dap.DapTarget
import com.altatix.debugger.dap.NativeFlavor
import com.altatix.debugger.runtime.Attacher
import com.altatix.debugger.runtime.DebugTarget
import com.altatix.debugger.runtime.TargetContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path

/**
 * The [Attacher] for lldb-dap: connects to the Unix socket at the given address and wraps
 * the connection in a [DapTarget].
 */
class NativeAttacher : Attacher {
  override suspend fun attach(
    address: String,
    context: TargetContext,
  ): DebugTarget = runInterruptible(Dispatchers.IO) {
    // A context without a run definition fails with status 409 before any socket is opened.
    val definition = context.definition
      ?: throw DebuggerException(
        409,
        "A native debug session needs an executable runner.",
      )
    val flavor = NativeFlavor(definition, context.cwd)
    DapTarget(
      connection = DapConnection.openUnix(Path.of(address), flavor.adapter),
      flavor = flavor,
      context = context,
    )
  }
}
