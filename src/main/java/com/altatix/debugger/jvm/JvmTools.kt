package com.altatix.debugger.jvm

import com.altatix.debugger.runtime.TargetContext
import com.sun.jdi.VirtualMachine

/**
 * Everything a JVM session's tool calls share: the live VM, the execution context, and the
 * helpers that turn JDI objects into protocol values.
 */
class JvmTools(
  val vm: VirtualMachine,
  val context: TargetContext,
  val sources: JvmSources,
  val values: JvmValues,
)
