/*
 * Defines an immutable syntax tree for the debugger's expressions, where each node is a data class
 * holding its child expressions, so nodes nest to any depth and compare by structure.
 */
package com.altatix.debugger.eval

/** Expression syntax tree. */
sealed interface Expr {
    data class Literal(val value: Any?) : Expr
    data class Name(val name: String) : Expr
    data object This : Expr

    data class Member(val target: Expr, val name: String, val safe: Boolean = false) : Expr
    /**
     * Target is nullable, so a call can have no receiver expression.
     */
    data class Call(val target: Expr?, val name: String, val args: List<Expr>, val safe: Boolean = false) : Expr
    data class Index(val target: Expr, val index: Expr) : Expr
    data class Unary(val operator: String, val operand: Expr) : Expr
    /**
     * Binary nodes use IDENTITY equality unless EQUALS is passed.
     */
    data class Binary(
        val operator: String,
        val left: Expr,
        val right: Expr,
        val equals: EqualsKind = EqualsKind.IDENTITY,
    ) : Expr

    data class NotNull(val operand: Expr) : Expr
    data class Elvis(val left: Expr, val right: Expr) : Expr
    data class Conditional(val condition: Expr, val then: Expr, val otherwise: Expr) : Expr
    /**
     * Parts keep their given order as separate expressions.
     */
    data class Template(val parts: List<Expr>) : Expr

    /** Kind of equality a binary comparison uses. */
    enum class EqualsKind { EQUALS, IDENTITY }
}
