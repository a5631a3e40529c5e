package com.altatix.debugger.runtime

/** Everything needed to debug one kind of program. */
class DebugRuntime(
    val switch: DebugSwitch,
    val attacher: Attacher,
) {
    /**
     * A runtime is identified by its switch's runtime name.
     */
    val id: String get() = switch.runtime
}
