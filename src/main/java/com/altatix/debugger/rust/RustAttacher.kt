package com.altatix.debugger.rust

import com.altatix.debugger.DebuggerException
import com.altatix.debugger.dap.DapConnection
import com.altatix.debugger.dap.DapTarget
import com.altatix.debugger.dap.RustFlavor
import com.altatix.debugger.runtime.Attacher
import com.altatix.debugger.runtime.DebugTarget
import com.altatix.debugger.runtime.TargetContext
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessConnection
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Attaches to a program cargo started, by finding its process and starting an lldb-dap adapter
 * that listens on a local port.
 */
class RustAttacher(
    private val processes: Processes = LocalProcesses(),
    private val adapter: () -> Path? = { LldbDap().find() },
) : Attacher {

  override suspend fun attach(address: String, context: TargetContext): DebugTarget? {
    // Remember when this started: only a process started around then is the one cargo ran.
    val announced = Instant.now()
    val executable =
        executable(address, context)
            ?: throw DebuggerException(
                404,
                "The program cargo ran ($address) could not be found on disk.",
            )
    val cwd = context.cwd
    val pid =
        process(executable, cwd, announced)
            ?: throw DebuggerException(
                404,
                "The program cargo ran ended before it could be attached.",
            )

    val program =
        adapter()
            ?: throw DebuggerException(
                424,
                "Rust is debugged with lldb-dap, which comes with Xcode's command line tools. Install them (xcode-select --install), then run it again.",
            )

    // The adapter and everything reading it live in this scope; it is cancelled on failure
    // or when the target is closed.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    try {
      val started =
          processes.connect(
              ProcessSpec(
                  command = listOf(program.toString(), "--connection", "listen://127.0.0.1:0"),
                  pipeline = true,
              ),
              scope,
          )
      val port =
          port(started, scope)
              ?: throw DebuggerException(502, "lldb-dap started but never said where it listens.")

      // Opening the connection blocks, so it runs interruptibly and cancellation can stop it.
      return runInterruptible(Dispatchers.IO) {
        DapTarget(
            connection = DapConnection.open(port, "lldb-dap"),
            flavor = RustFlavor(pid),
            context = context,
            // Closing the target stops the adapter and cancels its scope.
            owned = Stopper(started, scope),
        )
      }
    } catch (e: Exception) {
      // Cancelling stops the output reader left running by a timed-out port wait; the rethrow
      // keeps the original error.
      scope.cancel()
      throw e
    }
  }

  // The whole address first, then its first word, each resolved against the working directory.
  private fun executable(address: String, context: TargetContext): Path? =
      listOf(address, address.substringBefore(' '))
          .distinct()
          .map { context.cwd.resolve(it).normalize() }
          .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
          ?.let { runCatching { it.toRealPath() }.getOrElse { _ -> it } }

  private suspend fun process(executable: Path, cwd: Path, announced: Instant): Long? {
    // With EARLIER_S = 5, a process started up to 5 s before attach began is still a candidate.
    val since = announced.minusSeconds(EARLIER_S)
    // 5000 / 100 gives 50 scans, 100 ms apart, so a missing process is reported after about 5 s.
    repeat(WAIT_MS.toInt() / STEP_MS.toInt()) {
      runInterruptible(Dispatchers.IO) {
            // When several processes match, the newest start wins; one with an unknown start sorts
            // as EPOCH, so it loses to any dated match.
            ProcessHandle.allProcesses()
                .filter {
                  // A process with no readable command is skipped, but one with no start time
                  // still counts.
                  val info = it.info()
                  val command = info.command().orElse(null) ?: return@filter false

                  // A process started more than EARLIER_S seconds before the announcement
                  // is no candidate.
                  (info.startInstant().orElse(null)?.isBefore(since) != true) &&
                      same(cwd.resolve(command).normalize(), executable)
                }
                .toList()
                .maxByOrNull { it.info().startInstant().orElse(Instant.EPOCH) }
                ?.pid()
          }
          ?.let {
            return it
          }
      delay(STEP_MS)
    }
    return null
  }

  private fun same(a: Path, b: Path): Boolean {
    if (a == b) return true
    // The command's real path is compared with the executable's; a command path that no longer
    // resolves counts as no match.
    return runCatching { a.toRealPath() == b }.getOrDefault(false)
  }

  // Waits up to LISTEN_WAIT for lldb-dap to print the port it listens on.
  private suspend fun port(started: ProcessConnection, scope: CoroutineScope): Int? {
    val port = CompletableDeferred<Int>()
    // Only the first port found completes the deferred; complete ignores later ones.
    scope.launch {
      started
          .receive()
          .lines()
          .map { LISTENING.find(it)?.groupValues?.get(1) }
          .filterNotNull()
          .map { it.toIntOrNull() }
          .filterNotNull()
          .collect { port.complete(it) }
    }
    return withTimeoutOrNull(LISTEN_WAIT) { port.await() }
  }

  private class Stopper(private val started: ProcessConnection, private val scope: CoroutineScope) :
      AutoCloseable {
    override fun close() {
      started.kill()
      scope.cancel()
    }
  }

  private companion object {
    const val WAIT_MS: Long = 5_000L
    const val STEP_MS: Long = 100L
    const val EARLIER_S: Long = 5L

    val LISTEN_WAIT = 10.seconds
    val LISTENING = Regex("""^Listening for: connection://\[?127\.0\.0\.1]?:(\d+)""")
  }
}
