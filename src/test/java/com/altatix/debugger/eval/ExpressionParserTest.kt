/*
 * Checks that ExpressionParser turns Kotlin and Java expression text into Expr trees, choosing the
 * grammar by the language name passed first. Each assertion compares a whole expected tree, so
 * precedence, literal typing and escape decoding are all checked through structure. Text the
 * language does not allow must raise EvaluationException.
 */
package com.altatix.debugger.eval

import com.altatix.debugger.eval.Expr.Binary
import com.altatix.debugger.eval.Expr.Call
import com.altatix.debugger.eval.Expr.EqualsKind.EQUALS
import com.altatix.debugger.eval.Expr.Literal
import com.altatix.debugger.eval.Expr.Member
import com.altatix.debugger.eval.Expr.Name
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ExpressionParserTest {
    private fun kotlin(text: String) = ExpressionParser.parse("kotlin", text)
    private fun java(text: String) = ExpressionParser.parse("java", text)

    @Test
    fun `kotlin forms`() {
        val a = Name("a")
        assertEquals(Member(Expr.This, "n"), kotlin("this.n"))
        // `?.` marks as safe only the member it precedes. The call `.c(...)` made on that member
        // is plain, and each argument keeps its own literal type.
        assertEquals(Call(Member(a, "b", safe = true), "c", listOf(Literal(1), Literal("x"))), kotlin("a?.b.c(1, \"x\")"))
        // A call with no receiver has a null target.
        assertEquals(Call(null, "f", listOf(Literal(null))), kotlin("f(null)"))
        assertEquals(Expr.Index(a, Literal('\n')), kotlin("a['\\n']"))
        assertEquals(Binary("+", a, Binary("*", Name("b"), Literal(2))), kotlin("a + b * 2"))
        // The grammar reads `-a * b <= c` as `-(a * b <= c)`; the minus belongs to `a` alone.
        assertEquals(Binary("<=", Binary("*", Expr.Unary("-", a), Name("b")), Name("c")), kotlin("-a * b <= c"))
        // `==` carries the EQUALS kind. The identity form `!==` on the next line gives `!=` with
        // the default kind.
        assertEquals(Binary("==", a, Literal(null), EQUALS), kotlin("a == null"))
        assertEquals(Binary("!=", a, Name("b")), kotlin("a !== b"))
        // `!!` binds tighter than `?:`, so the not-null check wraps only `a`.
        assertEquals(Expr.Elvis(Expr.NotNull(a), Literal(0)), kotlin("a!! ?: 0"))
        // In a template, `$n` and `${a.b}` become expressions between literal pieces. The escaped
        // `\t` is decoded into a tab and stands as a piece of its own.
        assertEquals(
            Expr.Template(listOf(Literal("n="), Name("n"), Literal("\t"), Member(a, "b"))),
            kotlin("\"n=\$n\\t\${a.b}\""),
        )
        // A raw string keeps its backslashes.
        assertEquals(Literal("a\\d+"), kotlin("\"\"\"a\\d+\"\"\""))
    }

    @Test
    fun `java forms`() {
        val a = Name("a")
        // Java's `? :` builds a Conditional, and the character literal stays a Char.
        assertEquals(Expr.Conditional(Binary("==", a, Literal(null)), Member(Expr.This, "n"), Literal('x')), java("a == null ? this.n : 'x'"))
        assertEquals(Call(a, "get", listOf(Expr.Index(Name("xs"), Literal(0)))), java("a.get(xs[0])"))
        // `!` applies to `a` alone, and `%` binds tighter than `&&`.
        assertEquals(Binary("&&", Expr.Unary("!", a), Binary("%", Name("b"), Literal(3))), java("!a && b % 3"))
        // The escaped quote in the Java string is decoded, leaving a string of q followed by a
        // double quote.
        assertEquals(Call(null, "f", listOf(Literal("q\""))), java("f(\"q\\\"\")"))
    }

    @Test
    fun `numbers with suffixes and hex`() {
        // Hex literals follow each language's integer rules. 0xFFFFFFFF does not fit an Int, so
        // Kotlin widens it to the Long 4294967295, while Java keeps the 32 bits as the Int -1.
        assertEquals(Literal(255), kotlin("0xFF"))
        assertEquals(Literal(31), java("0x1F"))
        assertEquals(Literal(14), java("0xE"))
        assertEquals(Literal(4294967295L), kotlin("0xFFFFFFFF"))
        assertEquals(Literal(-1), java("0xFFFFFFFF"))
        assertEquals(Literal(5L), kotlin("5L"))
        // Underscores are dropped, so 1_000 is the Int 1000. 3000000000 exceeds Int.MAX_VALUE and
        // becomes a Long without any suffix.
        assertEquals(Literal(1000), kotlin("1_000"))
        assertEquals(Literal(1.5f), kotlin("1.5f"))
        assertEquals(Literal(2.0), java("2d"))
        assertEquals(Literal(1e3), java("1e3"))
        assertEquals(Literal(3000000000L), kotlin("3000000000"))
    }

    @Test
    fun `text that is not an expression of the language is refused`() {
        // These are refused as Kotlin: empty and blank text, a dangling operator, unbalanced
        // parentheses, Java's ternary, an increment and a named argument.
        listOf("", "  ", "a +", "a) + (b", "a ? b : c", "x++", "f(x = 1)").forEach { text ->
            assertThrows(EvaluationException::class.java, { kotlin(text) }, text)
        }
        // These are refused as Java: a dangling operator, Kotlin's elvis, a ternary missing its
        // colon, and the bitwise complement.
        listOf("a +", "a ?: b", "a ? b", "~a").forEach { text ->
            assertThrows(EvaluationException::class.java, { java(text) }, text)
        }
        // A language name such as python is refused outright.
        assertThrows(EvaluationException::class.java) { ExpressionParser.parse("python", "a") }
    }
}
