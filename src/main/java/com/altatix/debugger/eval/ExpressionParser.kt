/*
 * Parses a Kotlin or Java expression string into an Expr tree for the debugger to evaluate. parse
 * wraps the text in a minimal declaration and runs the concrete grammar over it. It then finds the
 * parenthesized node that spans exactly the wrapper and rejects the input if the tree shows any
 * error or recovery. A language-specific Reader walks the syntax nodes top-down, maps each
 * supported node kind to an Expr, and throws EvaluationException through unread for anything else.
 * parse creates a fresh reader for each call, so the Kotlin reader's map of pending prefix
 * operators never outlives one parse.
 */
package com.altatix.debugger.eval

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * Turns expression text into an [Expr] tree.
 *
 * The expression is parsed with the concrete grammar (`SyntaxParser.parseConcrete`) and the parse
 * tree is walked. Any parse error or recovered node makes the expression unreadable.
 */
internal object ExpressionParser {
    /**
     * Token texts the Kotlin string reader accepts as delimiters; a string child that is not one
     * of the handled kinds must have one of these texts, or the whole string is refused.
     */
    private val DELIMITERS = setOf("\"", "\"\"\"", "$", "\${", "}")
    private const val KOTLIN = "kotlin"
    private const val JAVA = "java"

    /**
     * Throws EvaluationException for blank text, for a language other than exactly "kotlin" or
     * "java", or for text that does not parse cleanly as one complete expression.
     */
    fun parse(language: String, text: String): Expr {
        val expression = text.trim()
        if (expression.isEmpty()) throw EvaluationException("There is no expression to evaluate.")

        // Wrap the expression so that it has to parse as a parenthesized expression of its own.
        val (head, tail) = when (language) {
            KOTLIN -> "val __ = (" to ")\n"
            JAVA -> "class __E { void __m() { Object __ = (" to "); } }\n"
            else -> throw EvaluationException("Expressions are evaluated in Kotlin and Java only.")
        }
        val tree = SyntaxParser.parseConcrete(language, "$head$expression$tail")
        // Offset of the opening parenthesis, which is the last byte of head. Offsets are counted
        // in UTF-8 bytes because nodes are matched by startByte and endByte. For Kotlin, head is
        // 10 bytes, so start is 9.
        val start = head.toByteArray(Charsets.UTF_8).size - 1
        // The end is exclusive and covers the expression plus both parentheses: for Kotlin and
        // "a+b", 9 + 3 + 2 = 14, matching a node over bytes 9 to 13.
        val end = start + expression.toByteArray(Charsets.UTF_8).size + 2
        // Requiring this exact span rejects text that closes the wrapper early. "a) + (b" yields
        // "(a) + (b)", where no parenthesized node covers the whole, so wrapped is null.
        val wrapped = tree.root.walk().firstOrNull {
            it.kind == "parenthesized_expression" && it.startByte == start && it.endByte == end
        }
        // Recovered trees are refused as a whole: an ERROR node or missing token anywhere counts,
        // including in the wrapper, not only inside the expression.
        val recovered = tree.hasError || wrapped == null ||
            tree.root.walk().any { it.kind == "ERROR" || it.isMissing }
        if (recovered) {
            throw EvaluationException("`$expression` could not be read as a ${title(language)} expression.")
        }
        val reader = if (language == KOTLIN) Kotlin(tree) else Java(tree)
        // inner removes the synthetic parentheses; any outer parentheses the user wrote are read
        // as nested parenthesized_expression nodes.
        return reader.read(reader.inner(wrapped))
    }

    private fun title(language: String) = if (language == KOTLIN) "Kotlin" else "Java"

    /**
     * Helpers shared by both grammars. read is the language-specific dispatch, and the helpers
     * call back into it for sub-expressions, so reading recurses as deep as the syntax tree.
     */
    private abstract class Reader(protected val tree: SyntaxTree) {
        abstract fun read(node: SyntaxNode): Expr

        fun text(node: SyntaxNode) = tree.text(node)

        /**
         * Keeps only the children that carry meaning; extras and comments are dropped, so a
         * comment between operands does not change the operand counts that callers check.
         */
        fun named(node: SyntaxNode) = node.children.filter { it.isNamed && !it.isExtra && !it.isComment }

        /**
         * Unnamed children are punctuation and operator tokens, and their texts identify
         * operators, for example ["+"] for an additive node or ["?."] in a navigation suffix.
         */
        fun tokens(node: SyntaxNode) = node.children.filterNot { it.isNamed }.map(::text)

        /**
         * Requires exactly one meaningful child; zero or several make the node unreadable.
         */
        fun inner(node: SyntaxNode) = named(node).singleOrNull() ?: unread(node)

        fun unread(node: SyntaxNode): Nothing =
            throw EvaluationException("`${text(node).trim()}` is not something the debugger evaluates yet.")

        /**
         * Needs exactly two operands and one operator token, so a node with extra tokens is
         * refused rather than partly read. Kotlin equality nodes build Expr.Binary directly
         * instead of calling this.
         */
        fun binary(node: SyntaxNode, equals: Expr.EqualsKind = Expr.EqualsKind.IDENTITY): Expr {
            val parts = named(node)
            if (parts.size != 2) unread(node)
            val operator = tokens(node).singleOrNull() ?: unread(node)
            return Expr.Binary(operator, read(parts[0]), read(parts[1]), equals)
        }

        /**
         * Classifies a numeric token by its suffix first and then by its form. Underscores are
         * removed beforehand, so "1_000L" becomes the Long 1000.
         */
        fun number(node: SyntaxNode, raw: String): Expr.Literal {
            val token = raw.replace("_", "")
            return try {
                when {
                    // The L check runs before any hex check, so "0xFFL" reaches integer as "0xFF"
                    // and gives the Long 255.
                    token.endsWith("L", ignoreCase = true) -> Expr.Literal(integer(token.dropLast(1)))
                    // The hex guard stops a trailing hex digit F or D from being read as a float
                    // or double suffix: "0x1F" falls through to integer and gives 31.
                    token.endsWith("f", ignoreCase = true) && !token.startsWith("0x", true) ->
                        Expr.Literal(token.dropLast(1).toFloat())
                    token.endsWith("d", ignoreCase = true) && !token.startsWith("0x", true) ->
                        Expr.Literal(token.dropLast(1).toDouble())
                    // Because && binds tighter than ||, the hex guard applies only to the exponent
                    // test. "1.5" and "2e3" become the Doubles 1.5 and 2000.0, while "0x1E" stays
                    // an integer.
                    token.contains('.') || (token.contains('e') || token.contains('E')) && !token.startsWith("0x", true) ->
                        Expr.Literal(token.toDouble())
                    else -> {
                        val value = integer(token)
                        // Values that fit in 32 bits become Int and larger ones Long: 3000000000
                        // and Kotlin's "0xFFFFFFFF" (4294967295) are Long. Java reads a hex or
                        // binary int as its 32 bits, so its "0xFFFFFFFF" is the int -1.
                        val bits = this is Java && (token.startsWith("0x", true) || token.startsWith("0b", true))
                        if (value in Int.MIN_VALUE..Int.MAX_VALUE || bits && value <= 0xFFFFFFFFL) Expr.Literal(value.toInt()) else Expr.Literal(value)
                    }
                }
            } catch (e: NumberFormatException) {
                // Reached on malformed digits or on values beyond Long, such as
                // "0xFFFFFFFFFFFFFFFF", which exceeds Long.MAX_VALUE and makes toLong throw.
                unread(node)
            }
        }

        /**
         * The radix is chosen by the prefix, which is dropped before parsing, so "0b101" gives 5
         * and "0x1f" gives 31.
         */
        private fun integer(text: String) = when {
            text.startsWith("0x", ignoreCase = true) -> text.drop(2).toLong(16)
            text.startsWith("0b", ignoreCase = true) -> text.drop(2).toLong(2)
            else -> text.toLong()
        }

        fun escape(node: SyntaxNode, raw: String): String {
            if (raw.startsWith("\\u") && raw.length == 6) {
                return raw.drop(2).toInt(16).toChar().toString()
            }
            if (raw.length != 2) unread(node)
            return when (raw[1]) {
                'n' -> "\n"
                't' -> "\t"
                'r' -> "\r"
                'b' -> "\b"
                '0' -> "\u0000"
                '"', '\\', '\'', '$' -> raw[1].toString()
                else -> unread(node)
            }
        }
    }

    /**
     * Kotlin: operator precedence is carried by the grammar itself, so no operator is tabled; only
     * prefix operators are moved, see [Kotlin.prefixes].
     */
    private class Kotlin(tree: SyntaxTree) : Reader(tree) {
        /**
         * Prefix operators waiting for the operand they belong to. The grammar gives a prefix
         * operator the whole binary expression after it (`-a + b` as `-(a + b)`), while Kotlin
         * binds it tighter than any binary operator, so it is moved down to the first operand.
         */
        private val prefixes = HashMap<SyntaxNode, String>()

        /**
         * Wraps the node in any prefix operator that an enclosing prefix_expression parked on it.
         * Removing the entry means the operator is applied once.
         */
        override fun read(node: SyntaxNode): Expr =
            prefixes.remove(node)?.let { Expr.Unary(it, plain(node)) } ?: plain(node)

        /**
         * Dispatches on node kind without the pending-prefix handling. Sub-expressions go through
         * read so that moved prefixes are not lost.
         */
        private fun plain(node: SyntaxNode): Expr = when (node.kind) {
            "parenthesized_expression" -> read(inner(node))

            "disjunction_expression", "conjunction_expression", "additive_expression",
            "multiplicative_expression", "comparison_expression" -> binary(node)

            "equality_expression" -> {
                val operator = tokens(node).singleOrNull() ?: unread(node)
                val parts = named(node).takeIf { it.size == 2 } ?: unread(node)
                // Both equality families map to "==" or "!=": "===" becomes "==" with IDENTITY, so
                // the kind, not the operator text, separates value equality from reference
                // equality.
                when (operator) {
                    "==", "!=" -> Expr.Binary(operator, read(parts[0]), read(parts[1]), Expr.EqualsKind.EQUALS)
                    "===", "!==" ->
                        Expr.Binary(operator.dropLast(1), read(parts[0]), read(parts[1]), Expr.EqualsKind.IDENTITY)
                    else -> unread(node)
                }
            }

            "elvis_expression" -> {
                val parts = named(node).takeIf { it.size == 2 } ?: unread(node)
                Expr.Elvis(read(parts[0]), read(parts[1]))
            }

            "prefix_expression" -> {
                // Only -, + and ! are accepted; other prefix tokens such as ++ are refused.
                val operator = tokens(node).singleOrNull()?.takeIf { it in setOf("-", "+", "!") } ?: unread(node)
                val operand = named(node).singleOrNull() ?: unread(node)
                // Example: "-a + b" parses as prefix(-, additive(a, b)). The loop walks left
                // operands down to a and parks "-" on a, so reading the additive node gives
                // Binary("+", Unary("-", a), b).
                if (operand.kind in BINARY) {
                    var first = operand
                    while (first.kind in BINARY) first = named(first).firstOrNull() ?: unread(first)
                    // The operator is keyed by the leftmost non-binary node, and read consumes it
                    // when the traversal reaches that node.
                    prefixes[first] = operator
                    read(operand)
                } else {
                    Expr.Unary(operator, read(operand))
                }
            }

            "postfix_expression" -> {
                // Only the not-null assertion is read; other postfix forms are refused.
                if (tokens(node) != listOf("!!")) unread(node)
                Expr.NotNull(read(named(node).single()))
            }

            "call_expression" -> call(node)
            "indexing_expression" -> {
                // The suffix must hold exactly one index, so "m[a, b]" is unreadable.
                val (target, arguments) = pair(node)
                Expr.Index(read(target), read(named(arguments).singleOrNull() ?: unread(arguments)))
            }

            "navigation_expression" -> {
                val (target, suffix) = pair(node)
                // safe is true for "a?.b" and false for "a.b"; the member name must be a plain
                // identifier.
                Expr.Member(read(target), name(suffix), safe = tokens(suffix).contains("?."))
            }

            "simple_identifier" -> Expr.Name(text(node))
            "this_expression" -> Expr.This

            "boolean_literal" -> Expr.Literal(text(node) == "true")
            "null_literal" -> Expr.Literal(null)
            "integer_literal", "hex_literal", "bin_literal", "long_literal", "real_literal" ->
                number(node, text(node))
            "character_literal" -> Expr.Literal(characters(node).singleOrNull() ?: unread(node))
            "string_literal" -> string(node)

            else -> unread(node)
        }

        private companion object {
            /** The binary expressions read here, each binding looser than a prefix operator. */
            val BINARY = setOf(
                "disjunction_expression", "conjunction_expression", "equality_expression", "comparison_expression",
                "elvis_expression", "additive_expression", "multiplicative_expression",
            )
        }

        /**
         * Splits a node into its two meaningful children, such as a target and its suffix; any
         * other count is refused.
         */
        private fun pair(node: SyntaxNode): Pair<SyntaxNode, SyntaxNode> =
            named(node).takeIf { it.size == 2 }?.let { it[0] to it[1] } ?: unread(node)

        private fun name(suffix: SyntaxNode): String =
            named(suffix).singleOrNull()
                ?.takeIf { it.kind == "simple_identifier" }
                ?.let(::text)
                ?: unread(suffix)

        /**
         * Reads only plain argument lists: the call suffix must contain just one value_arguments
         * node, and arguments keep their source order.
         */
        private fun call(node: SyntaxNode): Expr {
            val (callee, suffix) = pair(node)
            val arguments = named(suffix).singleOrNull()?.takeIf { it.kind == "value_arguments" } ?: unread(node)
            val values = named(arguments).map { argument ->
                if (argument.kind != "value_argument" || "=" in tokens(argument)) unread(argument)
                read(named(argument).singleOrNull() ?: unread(argument))
            }
            // The callee decides the shape: "f(x)" gives a Call with no target, and "a?.f(x)"
            // gives a safe Call on a. Any other callee, such as a call or parenthesized
            // expression, is refused.
            return when (callee.kind) {
                "simple_identifier" -> Expr.Call(null, text(callee), values)
                "navigation_expression" -> {
                    val (target, suffix) = pair(callee)
                    Expr.Call(read(target), name(suffix), values, safe = "?." in tokens(suffix))
                }
                else -> unread(node)
            }
        }

        /**
         * Builds a string as runs of text separated by interpolations; adjacent text pieces,
         * including decoded escapes, merge into one Literal.
         */
        private fun string(node: SyntaxNode): Expr {
            val parts = ArrayList<Expr>()
            var literal = StringBuilder()
            // Adds pending text only when there is some, so an interpolation at the start or end
            // produces no empty Literal.
            fun flushLiteral() {
                if (literal.isNotEmpty()) parts.add(Expr.Literal(literal.toString()))
                literal = StringBuilder()
            }
            // A raw string keeps its backslashes as they are written.
            val raw = text(node).startsWith("\"\"\"")
            for (part in node.children) {
                when (part.kind) {
                    "string_content" -> literal.append(if (raw) text(part) else unescape(part, text(part)))
                    "character_escape_seq", "escape_sequence" -> literal.append(escape(part, text(part)))
                    "interpolated_identifier" -> {
                        flushLiteral(); parts.add(Expr.Name(text(part)))
                    }
                    "interpolated_expression" -> {
                        flushLiteral()
                        // A braced interpolation must enclose exactly one expression, and its
                        // result joins the parts in order.
                        parts.add(read(named(part).singleOrNull() ?: unread(part)))
                    }
                    else -> if (text(part) !in DELIMITERS) unread(part)
                }
            }
            flushLiteral()
            // Example: "a${b}c" gives Template([Literal("a"), Name("b"), Literal("c")]). An empty
            // string gives Literal(""), and a string without interpolation collapses to its single
            // Literal.
            return when {
                parts.isEmpty() -> Expr.Literal("")
                parts.size == 1 && parts[0] is Expr.Literal -> parts[0]
                else -> Expr.Template(parts)
            }
        }

        /**
         * Decodes backslash escapes left inside string_content text, passing each to escape, which
         * refuses unknown forms.
         */
        private fun unescape(node: SyntaxNode, raw: String): String {
            if ('\\' !in raw) return raw
            val out = StringBuilder(raw.length)
            var at = 0
            while (at < raw.length) {
                // A backslash at the very end has no character after it and is copied as it is.
                if (raw[at] == '\\' && at + 1 < raw.length) {
                    val length = if (raw[at + 1] == 'u') 6 else 2
                    out.append(escape(node, raw.substring(at, (at + length).coerceAtMost(raw.length))))
                    at += length
                } else out.append(raw[at++])
            }
            return out.toString()
        }

        /**
         * Strips the quotes and decodes an escape. The caller requires the result to be one
         * character, so 'ab' is refused.
         */
        private fun characters(node: SyntaxNode): String {
            val inner = text(node).removeSurrounding("'")
            return if (inner.startsWith("\\")) escape(node, inner) else inner
        }
    }

    /** Java: only a subset of expression forms is read. */
    private class Java(tree: SyntaxTree) : Reader(tree) {
        /**
         * Java nodes are read through their grammar field names rather than child positions, and
         * missing fields or unlisted kinds end in unread. A string literal is joined from its
         * fragments and decoded escapes into one Literal, and any other child kind in it is
         * refused.
         */
        override fun read(node: SyntaxNode): Expr = when (node.kind) {
            "parenthesized_expression" -> read(inner(node))

            "binary_expression" -> {
                val operator = node.field("operator")?.let(::text) ?: unread(node)
                // No equals kind is passed, so Expr.Binary's own default applies to Java == and
                // !=.
                Expr.Binary(operator, read(node.field("left") ?: unread(node)), read(node.field("right") ?: unread(node)))
            }

            "unary_expression" -> {
                val operator = node.field("operator")?.let(::text) ?: unread(node)
                // Only sign and logical not are read; other unary operators such as ~ are refused.
                if (operator !in setOf("-", "+", "!")) unread(node)
                Expr.Unary(operator, read(node.field("operand") ?: unread(node)))
            }

            "ternary_expression" ->
                Expr.Conditional(
                    read(node.field("condition") ?: unread(node)),
                    read(node.field("consequence") ?: unread(node)),
                    read(node.field("alternative") ?: unread(node)),
                )

            "field_access" -> {
                val target = read(node.field("object") ?: unread(node))
                // No safe flag is passed, unlike Kotlin navigation.
                Expr.Member(target, text(node.field("field") ?: unread(node)))
            }

            "array_access" ->
                Expr.Index(read(node.field("array") ?: unread(node)), read(node.field("index") ?: unread(node)))

            "method_invocation" -> {
                // An unqualified call "f(x)" has no object field and gets a null target; each
                // argument node is read in order.
                val arguments = node.field("arguments") ?: unread(node)
                Expr.Call(
                    node.field("object")?.let(::read),
                    text(node.field("name") ?: unread(node)),
                    named(arguments).map(::read),
                )
            }

            "identifier" -> Expr.Name(text(node))
            "this" -> Expr.This

            "true", "false" -> Expr.Literal(node.kind == "true")
            "null_literal" -> Expr.Literal(null)
            "decimal_integer_literal", "hex_integer_literal", "binary_integer_literal", "decimal_floating_point_literal" ->
                number(node, text(node))
            "character_literal" -> {
                val inner = text(node).removeSurrounding("'")
                // Follows the same rule as the Kotlin reader: an escape is decoded, and anything
                // other than one character is refused.
                Expr.Literal((if (inner.startsWith("\\")) escape(node, inner) else inner).singleOrNull() ?: unread(node))
            }
            "string_literal" ->
                Expr.Literal(
                    node.children.joinToString("") { part ->
                        when (part.kind) {
                            "\"" -> ""
                            "string_fragment" -> text(part)
                            "escape_sequence" -> escape(part, text(part))
                            else -> unread(node)
                        }
                    },
                )

            else -> unread(node)
        }
    }
}
