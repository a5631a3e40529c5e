/*
 * For one followed run, records the run's folder under its id, then walks the announced adapter
 * and address pairs and hands each to manager.attach with a shared context. Targets that attach
 * are collected locally. The finally block unregisters and closes them, closes the socket, clears
 * the run's detached mark, signals a verification change and marks the session ended.
 */
package com.altatix.debugger

import com.altatix.debugger.runtime.DebugTarget
import com.altatix.debugger.runtime.TargetContext
import com.altatix.debugger.source.SourceFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Attaches to every process the run announces, sharing one context across the run's
 * targets, and closes every target it attached once the announcements end or fail.
 */
internal class FollowStart(
    private val follow: DefaultDebugManager.Follow,
    private val manager: DefaultDebugManager,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val folder = follow.folder.toString()
        // The listener looks this folder up by run id to offer the run's recordings for keeping.
        manager.runFolders[follow.run.id] = folder
        // Targets attached so far; the finally below closes them.
        val targets = mutableListOf<DebugTarget>()
        try {
            // Every runtime is attached under the same context.
            var context: TargetContext? = null
            for ((adapter, address) in follow.announced) {
                // A detached run attaches nothing more.
                if (follow.run.id in manager.detached) continue
                // The first pair that is not skipped builds the context; if every pair is skipped,
                // none is built.
                val shared = context ?: TargetContext(
                    follow.run.id,
                    SourceFiles(follow.folder, manager.files()),
                    manager.symbols,
                    manager.listener,
                    manager.limits,
                    manager.clock,
                    follow.folder,
                    follow.cwd,
                    follow.original,
                    { stream, text ->
                        runBlocking { manager.relayOutput(follow, stream, text) }
                    },
                    { manager.onServer(follow) },
                ).also { context = it }
                val target = manager.attach(
                    follow.run, adapter, address, shared, folder, follow.notes,
                )
                // A null result adds nothing, so the finally block has nothing to close for that
                // pair.
                if (target != null) targets += target
            }
        } finally {
            for (target in targets) {
                manager.targets.remove(target)
                manager.targetRuns.remove(target)
                target.close()
            }
            // NonCancellable lets the socket still close when this coroutine was cancelled.
            if (follow.socket != null) withContext(NonCancellable + Dispatchers.IO) { follow.closeSocket() }
            val id = follow.run.id
            manager.detached -= id
            manager.listener.verifiedChanged()
            manager.session(id) {
                if (it.state != DefaultDebugManager.DETACHED) {
                    // A session that never attached and has no message gets the first note, or
                    // NEVER when there are no notes; a detached session keeps its message.
                    val note = it.message ?: run {
                        if (it.attached == 0) follow.notes.firstOrNull() ?: DefaultDebugManager.NEVER
                        else null
                    }
                    it.copy(state = DefaultDebugManager.ENDED, message = note)
                } else {
                    it.copy(state = DefaultDebugManager.ENDED)
                }
            }
        }
    }
}
