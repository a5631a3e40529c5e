package com.altatix.sourceparser

/**
 * One parse of a text: its [root] node, whether the parse found an error, and the text of any
 * node.
 */
class SyntaxTree internal constructor(
    private val bytes: ByteArray,
    /** The same instance on every read, so a node's parent can be compared with it. */
    val root: SyntaxNode,
    /**
     * True when tree-sitter flags an error anywhere in the tree. This is also true for some
     * recoveries that leave no `ERROR` or missing node behind, such as Kotlin's `(a +)`.
     */
    val hasError: Boolean,
) {
    /**
     * The source text [node] covers. Node positions are UTF-8 byte offsets, so the text is cut
     * from the UTF-8 bytes rather than from the string.
     */
    fun text(node: SyntaxNode): String =
        String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
}
