/*
 * Splits streamed output chunks into complete lines, keeping a separate unfinished tail for each
 * stream name so text split across feeds is joined.
 */
package com.altatix.debugger.runtime

internal class OutputLines {
  private val partial = HashMap<String, StringBuilder>()

  fun feed(stream: String, text: String): List<String> {
    val buffer = partial.getOrPut(stream) { StringBuilder() }
    buffer.append(text)
    val lines = mutableListOf<String>()
    var start = 0
    while (true) {
      val end = buffer.indexOf('\n', startIndex = start)
      if (end < 0) break
      // A CRLF ending loses its carriage return too.
      lines += buffer.substring(start, end).removeSuffix("\r")
      start = end + 1
    }
    // Text after the last newline is kept for the next feed; for example, "a\nb" returns ["a"] and
    // holds "b".
    buffer.delete(0, start)
    return lines
  }

  /** Text still held back for want of a terminating newline. */
  fun rest(): List<String> = partial.values.map { it.toString() }.filter(String::isNotEmpty)
}
