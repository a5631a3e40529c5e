package com.altatix.client.response

/** A value; [ref] opens its children, [size] counts the elements of an array-like one, [setter] writes it. */
data class DebugVariableResponse(
    val name: String,
    val type: String,
    val value: String,
    val ref: String?,
    val size: Int? = null,
    val setter: String? = null,
)
