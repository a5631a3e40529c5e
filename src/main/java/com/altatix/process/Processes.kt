package com.altatix.process

import kotlinx.coroutines.CoroutineScope

/** Starts processes. */
interface Processes {
    /**
     * Starts the process [spec] describes; its output is read in [scope], and the process is
     * killed when [scope] ends.
     */
    suspend fun connect(spec: ProcessSpec, scope: CoroutineScope): ProcessConnection
}
