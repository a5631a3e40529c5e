/*
 * Serves as the collector of a stream of unit signals: each signal rebuilds the manager's paused
 * list from scratch by asking every attached target for its current stops and joining the answers
 * into one list.
 */
package com.altatix.debugger

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reads the stopped threads of every attached target again at each paused-state signal, and
 * publishes them as the manager's paused list.
 */
internal class PauseCollector(
    private val manager: DefaultDebugManager,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // A target that fails to answer leaves out only its own stops: a throw escaping here would
        // end the collecting coroutine, and paused would never change again.
        manager.pausedState.value = manager.targets.keys.flatMap { target ->
            try {
                target.pauses()
            } catch (e: CancellationException) {
                // Cancellation is passed on, so stopping the collecting coroutine still works;
                // only ordinary failures are absorbed.
                throw e
            } catch (e: Exception) {
                System.err.println("Debugger: could not read the stops of ${target.id}: ${e::class.simpleName}: ${e.message}")
                emptyList()
            }
        }
    }
}
