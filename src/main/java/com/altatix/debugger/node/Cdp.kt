package com.altatix.debugger.node

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The Chrome DevTools Protocol, spoken over a socket: it replies to what is asked of it,
 * and says, unprompted, what happened.
 */
internal class Cdp private constructor(private val name: String) : AutoCloseable {
    private val pending = ConcurrentHashMap<Long, CompletableFuture<JsonNode>>()
    private val ids = AtomicLong()
    private val closed = AtomicBoolean(false)
    private val sending = ReentrantLock()

    // Events are kept in their order, and an event's handler is free to wait on any answer
    // while it is at it: so neither is done by the thread the messages are read on.
    private val events = Executors.newSingleThreadExecutor { task -> Thread(task, "cdp-events-$name").apply { isDaemon = true } }

    private lateinit var socket: WebSocket

    /** Raised when the page is let go of, or its socket dies: so that nothing waits there still. */
    val ended = CompletableFuture<Unit>()

    /** Told, in order, of what the page announces about itself: a method, and its parameters. */
    @Volatile var onEvent: (String, JsonNode) -> Unit = { _, _ -> }

    /**
     * Sends one command to the page, and waits for what it answered. A page that does not
     * answer in time is a failure, not a hang.
     */
    fun call(method: String, params: Map<String, Any?> = emptyMap(), timeoutMs: Long = TIMEOUT_MS): JsonNode {
        if (closed.get()) throw CdpFailure("$name is not connected.")
        val id = ids.incrementAndGet()
        val reply = CompletableFuture<JsonNode>()
        // Registered before the frame goes out, so an answer that arrives before `get` still finds
        // its future.
        pending[id] = reply
        try {
            val frame = Json.write(mapOf("id" to id, "method" to method, "params" to params))
            // Two callers at once take turns: `WebSocket#sendText` has one sender at a time.
            sending.withLock { socket.sendText(frame, true).get(SEND_MS, MILLISECONDS) }
            val answer = reply.get(timeoutMs, MILLISECONDS)

            answer.get("error")?.let { throw CdpFailure(it.get("message")?.asString() ?: "$method failed.") }
            // A reply without a result reads as an empty object, never null.
            return answer.get("result") ?: Json.mapper.createObjectNode()
        } catch (failure: ExecutionException) {
            throw CdpFailure(failure.cause?.message ?: "$method failed.")
        } catch (_: TimeoutException) {
            // Whole seconds, rounded down: 10_000 ms reads "10 s", and 1_500 ms reads "1 s".
            throw CdpFailure("$name did not answer $method in ${timeoutMs / 1000} s.")
        } finally {
            // Removed however the call ends, so an answer that comes after a timeout finds no one
            // waiting and is dropped.
            pending.remove(id)
        }
    }

    override fun close() {
        // Once `fail` has run, closing again does nothing.
        if (closed.get() && ended.isDone) return
        // A close that cannot be sent is ignored, since the socket is aborted regardless.
        runCatching { sending.withLock { socket.sendClose(WebSocket.NORMAL_CLOSURE, "detached").get(SEND_MS, MILLISECONDS) } }
        socket.abort()
        fail("$name was let go of.")
    }

    private fun receive(message: JsonNode) {
        message.get("id")?.asLong()?.let { id ->
            pending.remove(id)?.complete(message)
            return
        }

        val method = message.get("method")?.asString() ?: return
        val params = message.get("params") ?: Json.mapper.createObjectNode()

        // One handler at a time, in the order the page announced them: and it is free to wait
        // for a command's answer, which only the listener below can deliver.
        try {
            // After `fail` shuts the executor down, a late event is rejected and dropped rather
            // than thrown on the reading thread.
            events.execute {
                try {
                    onEvent(method, params)
                } catch (e: Exception) {
                    System.err.println("Debugger: $name's $method could not be handled: ${e::class.simpleName}: ${e.message}")
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    private fun fail(reason: String) {
        // Set first, so new calls are refused before the waiting ones are failed.
        closed.set(true)
        // A caller waiting here wakes with an ExecutionException, which `call` turns into a
        // CdpFailure carrying this reason.
        pending.values.forEach { it.completeExceptionally(CdpFailure(reason)) }
        pending.clear()
        events.shutdown()
        ended.complete(Unit)
    }

    private inner class Listener : WebSocket.Listener {
        private val text = StringBuilder()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                // A message that is not valid JSON is skipped, and the buffer is cleared either
                // way.
                val message = runCatching { Json.mapper.readTree(text.toString()) }.getOrNull()
                text.setLength(0)
                if (message != null) receive(message)
            }
            // The listener is handed one message at a time. Without asking for the next, no
            // further frames arrive, fragments included.
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            fail("$name closed the connection.")
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) = fail(error.message ?: "$name's connection failed.")
    }

    companion object {
        /** How long a page gets to answer, by default. */
        const val TIMEOUT_MS = 10_000L
        private const val SEND_MS = 5_000L

        fun open(url: URI, name: String): Cdp {
            val cdp = Cdp(name)
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
            cdp.socket = client.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .buildAsync(url, cdp.Listener())
                .get(10, SECONDS)
            return cdp
        }
    }
}
