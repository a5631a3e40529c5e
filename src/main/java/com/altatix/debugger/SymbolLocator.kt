/*
 * Functional interface needing only symbolAt; functionLines and functionName default to null.
 */
package com.altatix.debugger

fun interface SymbolLocator {
    fun symbolAt(
        file: String,
        line: Int,
    ): String?

    fun functionLines(
        file: String,
        line: Int,
    ): IntRange? = null

    fun functionName(
        file: String,
        line: Int,
    ): String? = null

    companion object {
        /**
         * NONE returns null for every symbolAt lookup.
         */
        val NONE = SymbolLocator { _, _ -> null }
    }
}
