/*
 * Starts processes with the JDK ProcessBuilder. connect starts the command with a rebuilt
 * environment and wraps the Process in a connection. The connection pumps stdout, and stderr
 * unless it is merged, into channels in the caller's scope. It also ties the process's life to
 * that scope and kills the whole process tree at most once.
 */
package com.altatix.process

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/** Starts processes on this machine, with [inherited] as the environment they start from. */
class LocalProcesses(private val inherited: Map<String, String> = System.getenv()) : Processes {

    override suspend fun connect(spec: ProcessSpec, scope: CoroutineScope): ProcessConnection {
        // Starting a process blocks on the file system, so it runs on the IO pool and can be
        // interrupted by cancellation.
        val process = runInterruptible(Dispatchers.IO) {
            val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.pipeline)
            spec.cwd?.let { builder.directory(it.toFile()) }
            // The environment is cleared and rebuilt, so the process sees only inherited with
            // spec.environment laid over it; a key present in both takes the spec's value.
            builder.environment().clear()
            builder.environment().putAll(inherited + spec.environment)
            builder.start()
        }
        // Nothing is ever sent, so the process reads the end of its input at once instead of
        // waiting on it.
        process.outputStream.close()
        return LocalConnection(process, spec.pipeline, scope)
    }

    private class LocalConnection(
        private val process: Process,
        pipeline: Boolean,
        scope: CoroutineScope,
    ) : ProcessConnection {
        private val killed = AtomicBoolean(false)

        // Both streams are read from the start, so nothing written before a caller reads is lost
        // and a full pipe never stalls the process.
        private val output = pump(process.inputStream, scope)
        /**
         * When stderr is merged into the output, errors is a channel that is closed before anyone
         * reads it, so its flows end at once.
         */
        private val errors = if (pipeline) ProcessOutput(Channel<String>().apply { close() }) else pump(process.errorStream, scope)

        init {
            // The pumps block in reads that only end with the process, so the scope could not
            // finish cancelling while it lives: this watcher is cancelled at once and kills it.
            scope.launch { process.onExit().await() }.invokeOnCompletion { if (it != null) kill() }
        }

        override fun receive(): ProcessOutput = output

        override fun errors(): ProcessOutput = errors

        override fun kill() {
            // Only the first call kills; later ones, whether from the watcher or a caller, return
            // at once.
            if (!killed.compareAndSet(false, true)) return
            // The descendants are listed first: once the process is gone they belong to no one
            // and can no longer be found from it.
            val all = process.descendants().toList() + process.toHandle()
            all.forEach { it.destroy() }
            // Each handle is first asked to end with destroy, and whatever is still alive two
            // seconds later is destroyed forcibly on a background thread.
            CompletableFuture.delayedExecutor(FORCE_AFTER_S, TimeUnit.SECONDS).execute {
                all.filter { it.isAlive }.forEach { it.destroyForcibly() }
            }
        }

        /**
         * onExit completes once the process is gone, so this suspends without holding a thread.
         */
        override suspend fun exitCode(): Int = process.onExit().await().exitValue()

        private fun pump(stream: InputStream, scope: CoroutineScope): ProcessOutput {
            // An unlimited channel means send never suspends, so the pump keeps draining the pipe
            // even when nobody is reading.
            val chunks = Channel<String>(Channel.UNLIMITED)
            // The channel is closed when the pump ends for any reason, cancellation included, so
            // readers of the output always see its end.
            scope.launch(Dispatchers.IO) {
                // The reader decodes across reads, so a character split between two reads arrives
                // whole; a read answers with what has arrived rather than waiting for a full buffer.
                InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                    val buffer = CharArray(BUFFER)
                    while (true) {
                        // A failing read is treated like -1, as the end of the stream.
                        val count = try {
                            reader.read(buffer)
                        } catch (e: IOException) {
                            -1
                        }
                        if (count < 0) break
                        chunks.send(String(buffer, 0, count))
                    }
                }
            }.invokeOnCompletion { chunks.close() }
            return ProcessOutput(chunks)
        }
    }

    private companion object {
        const val FORCE_AFTER_S = 2L
        const val BUFFER = 8192
    }
}
