/*
 * Wires a runner holding one configuration, a debug manager, a breakpoint file and a recording
 * history kept under FOLDER/.debugger. It then sets the breakpoints, starts the run and watches
 * the manager's paused and sessions flows until the run is over, closing the manager and the
 * history last.
 */
package com.altatix.debugger.example

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.debugger.DefaultDebugManager
import com.altatix.debugger.StepAction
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Debugs one command line in a folder: `FOLDER "COMMAND LINE" FILE:LINE...`. Each stop is printed
 * with its frames and the top frame's variables, then resumed; it ends when the session ends.
 */
fun main(args: Array<String>) = runBlocking {
    require(args.size >= 2) { "Give a folder, a command line, then the breakpoints as FILE:LINE." }
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    // The command line is split on runs of whitespace, with no quoting, so "node app.js --x" gives
    // the executable node and the arguments app.js and --x.
    val words = args[1].trim().split(Regex("\\s+"))
    val data = folder.resolve(".debugger")
    // A working folder of "." makes the run start in FOLDER itself.
    val definition = RunConfigurationRequest(args[1], ".", emptyMap(), RunLaunch(executable = words.first(), args = words.drop(1)), false)
    val runner = DefaultRunner(listOf(RunConfigurationResponse("example", folder.toString(), definition)))
    val history = SqliteRecordingStore.open(data)
    val manager = DefaultDebugManager(
        runner = runner,
        root = { folder },
        files = { Files.walk(folder).use { paths -> paths.filter { it.isRegularFile() }.map { it.relativeTo(folder).toString() }.toList() } },
        runtimes = DebugRuntimes.all(data),
        store = FileBreakpointStore(data.resolve("breakpoints.json")),
        history = history,
    )
    args.drop(2).groupBy({ it.substringBeforeLast(':') }, { it.substringAfterLast(':').toInt() })
        .forEach { (file, lines) -> manager.setBreakpoints(file, lines) }

    val session = manager.start("example")
    // Each stop is printed once, and resumed so that the program goes on to the next one.
    val seen = mutableSetOf<String>()
    val stops = launch {
        // The paused list is republished whole on every change, so a pause that is still listed is
        // skipped once its id is in seen.
        manager.paused.collect { pauses ->
            for (pause in pauses.filter { seen.add(it.pauseId) }) {
                println("Stopped (${pause.kind}) in ${pause.thread}${pause.message?.let { ": $it" }.orEmpty()}")
                pause.frames.forEach { println("    at ${it.name} (${it.file ?: it.source}:${it.line})") }
                pause.frames.firstOrNull()?.let { top ->
                    manager.variables(top.id).variables.forEach { println("    ${it.name}: ${it.type} = ${it.value}") }
                }
                manager.control(pause.pauseId, StepAction.RESUME)
            }
        }
    }
    // Suspends until the sessions list shows this run as ended or detached; that same list is then
    // searched again for the run's closing message.
    val ended = manager.sessions.first { all -> all.any { it.runId == session.runId && it.state in setOf("ended", "detached") } }
    ended.first { it.runId == session.runId }.message?.let { println(it) }
    stops.cancel()
    manager.close()
    history.close()
}
