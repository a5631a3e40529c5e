/*
 * Test harness that joins a DefaultRunner holding one configuration, rooted at folder, to a
 * DefaultDebugManager. The manager gets every debug runtime, a breakpoint file and a SQLite
 * recording store, all under data. Tests start a session of that configuration, then wait on the
 * manager's session and pause flows with timeouts. close shuts the manager, stops the
 * configuration's runs and closes the recording store, in that order.
 */
package com.altatix.debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugSessionResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.debugger.python.DebugpyInstall
import com.altatix.debugger.runtime.DebugRuntimes
import com.altatix.debugger.store.FileBreakpointStore
import com.altatix.debugger.store.SqliteRecordingStore
import com.altatix.runner.DefaultRunner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo
import kotlin.streams.toList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The real runner with one configuration that runs [launch] in [folder], and a manager over it with
 * every runtime and both stores under [data], joined as the example joins them.
 */
class Debugging(
    val folder: Path,
    launch: RunLaunch,
    env: Map<String, String> = emptyMap(),
    val data: Path = folder.resolve(".debugger"),
    debugpy: DebugpyInstall? = null,
) : AutoCloseable {
    /**
     * The configuration's id is CONFIGURATION, which start and stopAll use; the launch and env
     * come from the constructor.
     */
    val runner = DefaultRunner(
        listOf(RunConfigurationResponse(CONFIGURATION, folder.toString(), RunConfigurationRequest("app", ".", env, launch, false))),
    )
    /**
     * Owned by this harness and closed last in close.
     */
    private val history = SqliteRecordingStore.open(data)
    /**
     * files walks folder afresh on each call and lists every regular file, relative to folder.
     */
    val manager = DefaultDebugManager(
        runner = runner,
        root = { folder },
        files = { Files.walk(folder).use { paths -> paths.filter { it.isRegularFile() }.map { it.relativeTo(folder).toString() }.toList() } },
        runtimes = DebugRuntimes.all(data, debugpy),
        store = FileBreakpointStore(data.resolve("breakpoints.json")),
        history = history,
    )

    suspend fun start(): DebugSessionResponse = manager.start(CONFIGURATION)

    /** The session once it is in [state], waiting up to [seconds]. */
    suspend fun session(state: String, seconds: Long = 60): DebugSessionResponse = withTimeout(seconds * 1000) {
        // The outer first waits for an emitted list that holds a session in the state; the inner
        // first picks that session. With the default, the timeout is 60 000 ms.
        manager.sessions.first { all -> all.any { it.state == state } }.first { it.state == state }
    }

    /** The first stopped thread that [matches], waiting up to [seconds]. */
    suspend fun pause(seconds: Long = 60, matches: (DebugPauseResponse) -> Boolean = { true }): DebugPauseResponse =
        withTimeout(seconds * 1000) { manager.paused.first { all -> all.any(matches) }.first(matches) }

    override fun close() {
        manager.close()
        // close is not suspending, hence runBlocking. The manager is closed first, then the
        // processes are stopped, and the recording store is closed last.
        runBlocking { runner.stopAll(CONFIGURATION) }
        history.close()
    }

    companion object {
        const val CONFIGURATION = "app"
    }
}
