/*
 * Builds the fixed set of six debug runtimes, each pairing a DebugSwitch that prepares the program
 * with an Attacher that connects once the program announces an address.
 */
package com.altatix.debugger.runtime

import com.altatix.debugger.dap.DapPortAttacher
import com.altatix.debugger.go.GoDebugSwitch
import com.altatix.debugger.jvm.JvmAttacher
import com.altatix.debugger.nativecode.NativeAttacher
import com.altatix.debugger.nativecode.NativeDebugSwitch
import com.altatix.debugger.node.NodeAttacher
import com.altatix.debugger.node.NodeDebugSwitch
import com.altatix.debugger.python.DebugpyInstall
import com.altatix.debugger.python.PythonDebugSwitch
import com.altatix.debugger.rust.RustAttacher
import com.altatix.debugger.rust.RustDebugSwitch
import com.altatix.process.LocalProcesses
import com.altatix.process.Processes
import java.nio.file.Path

object DebugRuntimes {

    /**
     * Only the Python, Go and Rust entries use the parameters: home and debugpy go to Python, home
     * and a lambda that asks finder for "dlv" go to Go, and processes goes to the Rust attacher.
     */
    fun all(
        home: Path,
        debugpy: DebugpyInstall? = null,
        processes: Processes = LocalProcesses(),
        finder: ProgramFinder = ProgramFinder(),
    ): List<DebugRuntime> = listOf(
        DebugRuntime(JvmDebugSwitch(), JvmAttacher()),
        DebugRuntime(NodeDebugSwitch(), NodeAttacher()),
        DebugRuntime(PythonDebugSwitch(home, debugpy), DapPortAttacher.python()),
        DebugRuntime(GoDebugSwitch(home, { finder.find("dlv") }), DapPortAttacher.go()),
        DebugRuntime(RustDebugSwitch(), RustAttacher(processes)),
        DebugRuntime(NativeDebugSwitch(), NativeAttacher()),
    )
}
