package com.altatix.debugger.dap

import com.altatix.client.Json
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import tools.jackson.databind.JsonNode

/**
 * A conversation in the Debug Adapter Protocol: JSON messages, each preceded by a header
 * that gives its length.
 *
 * It sends requests and matches the replies to them, keeps reading the adapter's stream on a
 * thread of its own, and hands every event it reports to [onEvent].
 *
 * @param input the adapter's stream, read for replies and events
 * @param output the stream requests are written to
 * @param closer closed when the conversation ends
 * @param name the adapter's name, used in its errors
 */
class DapConnection(
    private val input: InputStream,
    private val output: OutputStream,
    private val closer: AutoCloseable,
    private val name: String,
) : AutoCloseable {

    private val seq = AtomicInteger()
    private val pending = ConcurrentHashMap<Int, CompletableFuture<JsonNode>>()
    private val writing = ReentrantLock()
    private val closed = AtomicBoolean(false)

    /** Events are handed on from a single thread of their own, so they arrive in order. */
    private val events = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "dap-events-$name").apply { isDaemon = true }
    }

    /** Completes once the conversation has ended. */
    val ended: CompletableFuture<Unit> = CompletableFuture()

    /** Called for every event the adapter reports. */
    @Volatile
    var onEvent: (event: String, body: JsonNode) -> Unit = { _, _ -> }

    /**
     * Start reading the adapter's stream. Nothing arrives before this is called.
     */
    fun start() {
        // A daemon, so an open conversation does not keep the JVM running.
        Thread({ read() }, "dap-reader-$name").apply { isDaemon = true }.start()
    }

    private fun read() {
        try {
            // Buffered because headers are read one byte at a time.
            val input = BufferedInputStream(input)
            while (true) {
                val bytes = frame(input) ?: break
                val message = try {
                    Json.mapper.readTree(bytes)
                } catch (failure: Exception) {
                    System.err.println("Debugger: $name sent a message that is not JSON: ${failure.message}")
                    // The frame's bytes are already consumed, so the next message is still read
                    // from its own header.
                    continue
                }
                // A response whose request_seq matches nothing waiting is dropped, as are messages
                // of any other type.
                when (message["type"]?.asString()) {
                    "response" -> message["request_seq"]?.asInt()?.let { pending.remove(it)?.complete(message) }
                    "event" -> message["event"]?.asString()?.let { event ->
                        val body = message["body"] ?: Json.mapper.createObjectNode()
                        try {
                            events.execute {
                                try {
                                    onEvent(event, body)
                                } catch (failure: Exception) {
                                    System.err.println(
                                        "Debugger: $name's $event event could not be handled: " +
                                            "${failure::class.simpleName}: ${failure.message}"
                                    )
                                }
                            }
                            Unit
                        } catch (_: RejectedExecutionException) {
                            // The conversation has ended while it was reading; drop the
                            // event, for it has nowhere to go.
                        }
                    }
                    // Requests from the adapter are refused at once, so it does not wait
                    // on an answer that will never come.
                    "request" -> refuse(message)
                }
            }
        } catch (_: IOException) {
            // A closed socket or pipe is the normal ending here.
        } finally {
            // Runs however reading ends, including an unexpected exception, so no request is left
            // waiting.
            fail("$name closed the connection.")
        }
    }

    /**
     * Every message is preceded by its length in a `Content-Length` header, then a blank line.
     * @return the next message's bytes, or `null` once the stream has ended
     */
    private fun frame(input: InputStream): ByteArray? {
        var length = -1
        while (true) {
            val line = line(input) ?: return null
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // The header name is matched without regard to case and other headers are ignored; an
            // unreadable length becomes -1.
            if (colon > 0 && line.substring(0, colon).trim().equals("Content-Length", ignoreCase = true)) {
                length = line.substring(colon + 1).trim().toIntOrNull() ?: -1
            }
        }
        // Thrown, not returned, so read's catch ends the conversation.
        if (length < 0) throw IOException("A message from $name had no length.")
        val bytes = input.readNBytes(length)
        // A stream that ends partway through a body is treated as the end, not as a message.
        return if (bytes.size < length) null else bytes
    }

    private fun line(input: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            // A last line without a newline is still returned; an empty one means the stream has
            // ended.
            if (byte < 0) return if (buffer.size() == 0) null else buffer.toString(Charsets.US_ASCII)
            // Accepts both CRLF and a bare LF: "Content-Length: 12\r\n" gives "Content-Length:
            // 12".
            if (byte == '\n'.code) return buffer.toString(Charsets.US_ASCII).removeSuffix("\r")
            buffer.write(byte)
        }
    }

    private fun refuse(request: JsonNode) {
        // A refusal that cannot be written is dropped, and reading goes on.
        runCatching {
            write(
                mapOf(
                    "seq" to seq.incrementAndGet(),
                    "type" to "response",
                    "request_seq" to request["seq"]?.asInt(),
                    "command" to request["command"]?.asString(),
                    "success" to false,
                    "message" to "Not supported by this client.",
                ),
            )
        }
    }

    private fun write(message: Map<String, Any?>) {
        // Serialized outside the lock, so only the writing itself is held up.
        val body = Json.mapper.writeValueAsBytes(message)
        // One lock around header and body, so the frames of concurrent writers never interleave.
        writing.withLock {
            // The length counts bytes, not characters: a 42-byte body gets "Content-Length:
            // 42\r\n\r\n".
            output.write("Content-Length: ${body.size}\r\n\r\n".toByteArray(Charsets.US_ASCII))
            output.write(body)
            output.flush()
        }
    }

    /**
     * Send a request and say nothing yet; the reply is collected later with [body].
     *
     * @param command the name the adapter acts on
     * @param arguments what it acts with
     * @return the reply, when it comes; completed with a [DapFailure] when the connection
     *   is already gone or the request could not be written
     */
    fun send(command: String, arguments: Map<String, Any?> = emptyMap()): CompletableFuture<JsonNode> {
        // Shared with refuse, so every message this side sends has its own number.
        val request = seq.incrementAndGet()
        val reply = CompletableFuture<JsonNode>()
        if (closed.get()) {
            // Kept in the future rather than thrown.
            reply.completeExceptionally(DapFailure("$name is not connected."))
            return reply
        }
        // Registered before writing, so a reply that arrives before write returns still finds its
        // future.
        pending[request] = reply
        try {
            write(
                mapOf(
                    "seq" to request,
                    "type" to "request",
                    "command" to command,
                    "arguments" to arguments,
                ),
            )
        } catch (failure: IOException) {
            // Removed so that fail does not complete this future a second time.
            pending.remove(request)
            reply.completeExceptionally(DapFailure("$name is not connected: ${failure.message}"))
        }
        return reply
    }

    /**
     * Send a request, wait for its reply and hand back what it carried, when it succeeded.
     * @throws DapFailure when the debugger refused, or did not answer in time
     */
    fun request(
        command: String,
        arguments: Map<String, Any?> = emptyMap(),
        timeoutMs: Long = TIMEOUT_MS,
    ): JsonNode = body(command, send(command, arguments), timeoutMs)

    /**
     * Wait for a reply [send] handed out, and hand back what it carried, when it succeeded.
     * @throws DapFailure on a refusal, a silence, or a conversation that has ended
     */
    fun body(
        command: String,
        reply: CompletableFuture<JsonNode>,
        timeoutMs: Long = TIMEOUT_MS,
    ): JsonNode {
        val response = try {
            // On a timeout the future stays in pending, and a late reply still completes it.
            reply.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (failure: ExecutionException) {
            // The failure's own message names the debugger, which is the thing worth reading.
            throw DapFailure(failure.cause?.message ?: "$command failed.")
        } catch (_: TimeoutException) {
            // Whole seconds only: 1500 ms reads as "1 s", 500 ms as "0 s".
            throw DapFailure("$name did not answer $command in ${timeoutMs / 1000} s.")
        }
        // A missing success field counts as a refusal.
        if (response["success"]?.asBoolean() != true) {
            throw DapFailure(refusal(command, response))
        }
        return response["body"] ?: Json.mapper.createObjectNode()
    }

    private fun refusal(command: String, response: JsonNode): String {
        // The reason is taken from the body's error format first, then from the plain message.
        val format = response["body"]?.get("error")?.get("format")?.asString()
        val message = response["message"]?.asString()
        return format?.takeIf { it.isNotBlank() }
            ?: message?.takeIf { it.isNotBlank() }
            ?: "$command was refused."
    }

    /**
     * Fail every waiting request — the connection has gone, so their answers will never come —
     * and mark the end.
     */
    private fun fail(reason: String) {
        // Set before the waiting requests are failed, so a send that checks the flag afterwards
        // fails at once instead of waiting on an answer.
        closed.set(true)
        runCatching { closer.close() }
        pending.values.forEach { it.completeExceptionally(DapFailure(reason)) }
        pending.clear()
        events.shutdown()
        ended.complete(Unit)
    }

    override fun close() {
        // Closing the closer ends the reader's stream, whose finally calls fail again; every step
        // in fail is harmless when repeated, and the flag stops close itself from running it
        // twice.
        if (closed.getAndSet(true)) return
        fail("$name was let go of.")
    }

    companion object {
        /** How long a request waits for its reply by default. */
        const val TIMEOUT_MS = 10_000L

        /**
         * Applies to the TCP connect only; the Unix connect has no time limit.
         */
        private const val CONNECT_MS = 5_000

        /**
         * Connect to a debugger listening on a port of this machine.
         * @throws IOException when nothing answers
         */
        fun open(port: Int, name: String): DapConnection {
            val socket = Socket()
            try {
                // Only the loopback address is tried.
                socket.connect(InetSocketAddress("127.0.0.1", port), CONNECT_MS)
                // Requests are small frames; this keeps them from being held back to batch with
                // later ones.
                socket.tcpNoDelay = true
            } catch (failure: IOException) {
                socket.close()
                throw failure
            }
            return DapConnection(socket.getInputStream(), socket.getOutputStream(), socket, name)
        }

        /**
         * Connect to a debugger listening on a Unix domain socket at [path].
         * @throws IOException when nothing answers at the address
         */
        fun openUnix(path: Path, name: String): DapConnection {
            val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
            try {
                channel.connect(UnixDomainSocketAddress.of(path))
                val input = object : InputStream() {
                    override fun read(): Int {
                        val buffer = ByteArray(1)
                        // Masked to 0..255 so a 0xff byte is not taken for the end of the stream.
                        return if (read(buffer, 0, 1) < 0) -1 else buffer[0].toInt() and 0xff
                    }

                    override fun read(bytes: ByteArray, offset: Int, length: Int): Int =
                        channel.read(ByteBuffer.wrap(bytes, offset, length))
                }
                val output = object : OutputStream() {
                    override fun write(byte: Int) = write(byteArrayOf(byte.toByte()), 0, 1)

                    override fun write(bytes: ByteArray, offset: Int, length: Int) {
                        val buffer = ByteBuffer.wrap(bytes, offset, length)
                        // A channel write may take only part of the buffer, so it is repeated
                        // until all is written.
                        while (buffer.hasRemaining()) channel.write(buffer)
                    }
                }
                return DapConnection(input, output, channel, name)
            } catch (failure: Exception) {
                // Any failure, not only an IOException, closes the channel before it is rethrown.
                channel.close()
                throw failure
            }
        }
    }
}
