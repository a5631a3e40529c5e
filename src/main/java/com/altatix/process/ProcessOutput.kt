/*
 * Wraps one channel of decoded text chunks. A consumer chooses either the raw chunks or whole
 * lines, and since reading drains the channel, only one of them sees the data.
 */
package com.altatix.process

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * One output stream of a process, as text decoded from UTF-8, ending when the stream does.
 *
 * It is read once: by [text] or by [lines].
 */
class ProcessOutput internal constructor(private val chunks: ReceiveChannel<String>) {
    /** The text in the pieces it was read in, which need not end at a line. */
    fun text(): Flow<String> = chunks.receiveAsFlow()

    /** The text split into lines, without their "\n" or "\r\n"; an unterminated last line comes too. */
    fun lines(): Flow<String> = flow {
        val tail = StringBuilder()
        for (chunk in chunks) {
            tail.append(chunk)
            while (true) {
                // The chunks "a\r\nb" then "c\n" give "a" after the first and "bc" after the
                // second, so one line can span any number of chunks.
                val end = tail.indexOf("\n")
                if (end < 0) break
                emit(tail.substring(0, end).removeSuffix("\r"))
                tail.delete(0, end + 1)
            }
        }
        if (tail.isNotEmpty()) emit(tail.toString().removeSuffix("\r"))
    }
}
