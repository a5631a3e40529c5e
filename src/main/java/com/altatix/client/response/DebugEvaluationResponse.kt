package com.altatix.client.response

/** What evaluating an expression gave: its value, or why there is none. */
data class DebugEvaluationResponse(
    val value: DebugVariableResponse? = null,
    val error: String? = null,
)
