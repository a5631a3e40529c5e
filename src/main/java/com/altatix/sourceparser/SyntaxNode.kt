/*
 * Holds one node of a parse tree as a Kotlin object whose links never change once it is built. The
 * constructor gets a function that builds the children from the node itself, so each child is
 * created already pointing at its parent. Field lookups filter the children by the field name each
 * child carries. walk yields the node and then its subtree. Comment detection compares the kind
 * with a fixed set of names that covers the three grammars.
 */
package com.altatix.sourceparser

/**
 * One node of a [SyntaxTree]: a named grammar node, an anonymous token such as an operator, or an
 * extra such as a comment.
 */
class SyntaxNode internal constructor(
    /** The grammar's name for the node, such as `binary_expression`, or the token text for an anonymous token. */
    val kind: String,
    /** The UTF-8 byte offset where the node starts. */
    val startByte: Int,
    /** The UTF-8 byte offset just past the node's end. */
    val endByte: Int,
    /** False for anonymous tokens such as operators and punctuation. */
    val isNamed: Boolean,
    /** True for nodes the grammar allows anywhere, such as comments. */
    val isExtra: Boolean,
    /** True for a zero-width node that the parser inserted to recover from an error. */
    val isMissing: Boolean,
    /** The enclosing node; null for the root. */
    val parent: SyntaxNode?,
    /** The field name this node has in its parent, such as `left` or `argument`; null when it has none. */
    val field: String?,
    children: (SyntaxNode) -> List<SyntaxNode>,
) {
    /** Every child in source order, anonymous tokens and extras included. */
    val children: List<SyntaxNode> = children(this)

    /** True for comment nodes in any of the three grammars. */
    val isComment: Boolean
        get() = kind in COMMENTS

    /**
     * The first child with the field [name], or null. Anonymous children count too, because Java's
     * `operator` field holds an anonymous token.
     */
    fun field(name: String): SyntaxNode? = children.firstOrNull { it.field == name }

    /** Every child with the field [name], in source order, such as each `argument` of a bash command. */
    fun fields(name: String): List<SyntaxNode> = children.filter { it.field == name }

    /** This node and all of its descendants, in pre-order. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        // The node comes before any of its children, which makes the order pre-order; the sequence
        // is lazy, so a caller that stops early never builds the rest.
        yield(this@SyntaxNode)
        // Each child's own walk yields that child and then its subtree, so for `a + b` the order
        // is the expression, `a`, `+`, `b`.
        for (child in children) yieldAll(child.walk())
    }

    /**
     * Private, so the comment kinds are reached only through isComment.
     */
    private companion object {
        /** Kotlin has line and multiline comments, Java line and block comments, and bash plain comments. */
        val COMMENTS = setOf("line_comment", "multiline_comment", "block_comment", "comment")
    }
}
