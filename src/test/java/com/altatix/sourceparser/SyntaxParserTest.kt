/*
 * Checks that SyntaxParser turns Java, Kotlin and Bash snippets into trees whose nodes expose
 * named fields, named and anonymous flags, comment and extra flags, parent links and UTF-8 byte
 * offsets. It also checks that error reporting follows the tree's own flag. Each test parses a
 * snippet and finds nodes by kind through the local first helper. It then compares tree.text
 * slices against expected strings. The tests share no state and can run in any order.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyntaxParserTest {
    /**
     * Returns the first node of the kind in root.walk() order. If there is none, first throws
     * NoSuchElementException and the test fails.
     */
    private fun SyntaxTree.first(kind: String) = root.walk().first { it.kind == kind }

    @Test
    fun `java expressions expose the fields the expression reader uses`() {
        val tree =
            SyntaxParser.parseConcrete("java", "class E { void m() { Object o = (a + -b ? x[1] : c.m(null)); } }")
        // A field that is absent maps to null in the compared list instead of throwing.
        val text = { node: SyntaxNode? -> node?.let(tree::text) }

        val binary = tree.first("binary_expression")
        // The right operand is "-b" as a whole because the unary minus nests under the binary
        // node.
        assertEquals(listOf("a", "+", "-b"), listOf("left", "operator", "right").map { text(binary.field(it)) })
        // The operator is an anonymous token, so field() has to look at anonymous children too.
        assertFalse(binary.field("operator")!!.isNamed)
        val unary = tree.first("unary_expression")
        assertEquals(listOf("-", "b"), listOf("operator", "operand").map { text(unary.field(it)) })
        val ternary = tree.first("ternary_expression")
        assertEquals(
            listOf("a + -b", "x[1]", "c.m(null)"),
            listOf("condition", "consequence", "alternative").map { text(ternary.field(it)) },
        )
        val access = tree.first("array_access")
        assertEquals(listOf("x", "1"), listOf("array", "index").map { text(access.field(it)) })
        val call = tree.first("method_invocation")
        // The arguments field spans the parentheses, so its text includes them.
        assertEquals(listOf("c", "m", "(null)"), listOf("object", "name", "arguments").map { text(call.field(it)) })
        assertEquals(listOf("null_literal"), call.field("arguments")!!.children.filter { it.isNamed }.map { it.kind })
    }

    @Test
    fun `kotlin null is a named null_literal and comments are marked`() {
        val tree = SyntaxParser.parseConcrete("kotlin", "val __ = (x /* why */ ?: null)\n")
        val elvis = tree.first("elvis_expression")

        // The block comment is a named child of the elvis node, so it has to be filtered out to
        // leave just the two operands.
        assertEquals(
            listOf("simple_identifier", "null_literal"),
            elvis.children.filter { it.isNamed && !it.isComment }.map { it.kind },
        )
        assertEquals(listOf("?:"), elvis.children.filterNot { it.isNamed }.map(tree::text))
        val comment = elvis.children.single { it.isComment }
        // Comments are flagged as extras, so they are not operands of the node that holds them.
        assertTrue(comment.isExtra)
        assertEquals("/* why */", tree.text(comment))
    }

    @Test
    fun `offsets and text are in UTF-8 bytes`() {
        val tree = SyntaxParser.parseConcrete("kotlin", "val __ = (\"é\" + b)\n")
        val wrapper = tree.first("parenthesized_expression")

        // The wrapper starts at byte 9 and is 9 characters long, but "é" takes two bytes, so it ends
        // at byte 19 rather than 18.
        assertEquals(9 to 19, wrapper.startByte to wrapper.endByte)
        // text slices by those byte offsets, and the two-byte "é" comes back whole.
        assertEquals("\"é\"", tree.text(tree.first("string_literal")))
    }

    @Test
    fun `bash commands expose name, arguments and redirects`() {
        val plain = SyntaxParser.parse("bash", "go run -race './cmd x' # note")
        val command = plain.first("command")
        // With no redirect after it, the command hangs directly off the root.
        assertSame(plain.root, command.parent)
        assertEquals("go", command.field("name")?.let(plain::text))
        // fields returns every child carrying that field name, in source order, and the quoted
        // argument stays one raw_string with its quotes.
        assertEquals(listOf("word", "word", "raw_string"), command.fields("argument").map { it.kind })
        assertEquals(listOf("run", "-race", "'./cmd x'"), command.fields("argument").map(plain::text))
        // The trailing "# note" comment belongs to the root, not to the command.
        assertTrue(plain.root.children.last().isComment)

        val leading = SyntaxParser.parse("bash", "> f FOO=1 go run .").first("command")
        // Leading redirects and assignments are children of the command itself.
        assertTrue(leading.children.any { it.field == "redirect" })
        assertTrue(leading.children.any { it.kind == "variable_assignment" })
        // A trailing redirect wraps the command instead of sitting inside it.
        val trailing = SyntaxParser.parse("bash", "go run . > f")
        assertNotSame(trailing.root, trailing.first("command").parent)
    }

    @Test
    fun `errors come from the native flag and unknown languages are refused`() {
        // Kotlin recovers "(a +)" with an empty identifier that is neither ERROR nor missing.
        val kotlin = SyntaxParser.parseConcrete("kotlin", "val __ = (a +)\n")
        // hasError is true here even though the tree has no ERROR or missing node, so the flag
        // cannot be derived by scanning nodes.
        assertTrue(kotlin.hasError)
        assertFalse(kotlin.root.walk().any { it.kind == "ERROR" || it.isMissing })

        val java = SyntaxParser.parseConcrete("java", "class E { void m() { Object o = (a +); } }")
        assertTrue(java.hasError)
        // Java recovers the same input by inserting a missing node as the right operand.
        assertTrue(java.first("binary_expression").field("right")!!.isMissing)
        assertFalse(SyntaxParser.parse("bash", "go run .").hasError)

        // A language the parser does not support throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { SyntaxParser.parse("python", "x") }
    }
}
