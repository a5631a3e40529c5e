package com.altatix.debugger.node

import com.altatix.debugger.runtime.Attacher
import com.altatix.debugger.runtime.DebugTarget
import com.altatix.debugger.runtime.TargetContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.net.URI

/** Joins a Node process: over the socket Node prints. */
class NodeAttacher : Attacher {
    /**
     * The connect blocks for up to ten seconds, so it runs on the IO pool, and cancelling the
     * attach interrupts it.
     */
    override suspend fun attach(address: String, context: TargetContext): DebugTarget = runInterruptible(Dispatchers.IO) {
        val url = URI(address)

        // Only a WebSocket address on loopback is accepted.
        require(url.scheme == "ws" && url.host == "127.0.0.1") {
            "Node's inspector is attached on loopback only, not at $address."
        }

        NodeTarget(Cdp.open(url, "Node"), context)
    }
}
