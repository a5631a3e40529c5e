/*
 * Turns source text into a SyntaxTree by running a fresh tree-sitter parser with the grammar
 * picked by language name. It then copies the native tree recursively into SyntaxNode objects. The
 * copy keeps each node's kind, byte range, flags and field name in its parent, and renames the
 * Kotlin grammar's anonymous null token to a named null_literal. parse and parseConcrete return
 * the same tree. The tree keeps the text's UTF-8 bytes so that node text can be cut by byte
 * offset.
 */
package com.altatix.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TreeSitterBash
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterKotlin

/**
 * Parses Kotlin, Java and bash text with tree-sitter into a [SyntaxTree].
 *
 * The languages are named `kotlin`, `java` and `bash`; any other name is an
 * [IllegalArgumentException].
 */
object SyntaxParser {
    /**
     * Parses [text] as [language]. The tree is the same one [parseConcrete] gives.
     */
    fun parse(language: String, text: String): SyntaxTree = parseConcrete(language, text)

    /**
     * Parses [text] as [language] into the full concrete tree: anonymous tokens such as operators
     * and punctuation are kept as children, and so are extras such as comments.
     */
    fun parseConcrete(language: String, text: String): SyntaxTree {
        // A new parser on every call, because a tree-sitter parser must not be shared between
        // threads.
        val parser = TSParser()
        // An unknown language name throws IllegalArgumentException here, before any text is
        // parsed.
        parser.setLanguage(grammar(language))
        // A null old tree asks tree-sitter for a full parse from scratch, with no earlier tree
        // reused.
        val native = parser.parseString(null, text).rootNode
        // The native tree is copied whole into Kotlin nodes. The inputs are short, and the copy
        // gives every node one stable identity, which callers compare.
        val root = node(language, native, parent = null, field = null)
        // The text is encoded as UTF-8, the encoding the node offsets refer to, so SyntaxTree.text
        // can slice it; hasError is read once from the native root.
        return SyntaxTree(text.toByteArray(Charsets.UTF_8), root, native.hasError())
    }

    /**
     * Names are matched exactly, so `Kotlin` or `kt` reach the else branch; each call builds a new
     * grammar object.
     */
    private fun grammar(language: String): TSLanguage = when (language) {
        "kotlin" -> TreeSitterKotlin()
        "java" -> TreeSitterJava()
        "bash" -> TreeSitterBash()
        else -> throw IllegalArgumentException("There is no grammar for the language `$language`.")
    }

    /**
     * Builds one node and, through its children lambda, the whole subtree below it, depth first.
     * The field name is passed in from the parent's native node, because only the parent can say
     * which field a child fills.
     */
    private fun node(language: String, native: TSNode, parent: SyntaxNode?, field: String?): SyntaxNode {
        // The Kotlin grammar (0.3.8.1) emits `null` as an anonymous token. It is presented as a
        // named `null_literal`, as the Java grammar and later Kotlin grammars name it, so that it
        // reads as an operand rather than as an operator token.
        val kotlinNull = language == "kotlin" && native.type == "null" && !native.isNamed
        // The children lambda runs inside the SyntaxNode constructor with self as the new node, so
        // each child gets its real parent. For Kotlin `a == null`, the `null` child comes out with
        // kind null_literal and isNamed true, while `==` stays an anonymous token.
        return SyntaxNode(
            kind = if (kotlinNull) "null_literal" else native.type,
            startByte = native.startByte,
            endByte = native.endByte,
            isNamed = kotlinNull || native.isNamed,
            isExtra = native.isExtra,
            isMissing = native.isMissing,
            parent = parent,
            field = field,
        ) { self ->
            (0 until native.childCount).map { index ->
                node(language, native.getChild(index), self, native.getFieldNameForChild(index))
            }
        }
    }
}
