package com.altatix.debugger.runtime

/** How a runtime is driven once it has announced where to attach. */
interface Attacher {

    /** Attaches to the program at [address]. */
    suspend fun attach(address: String, context: TargetContext): DebugTarget?
}
