package com.altatix.client.response

/** One page of variables, starting at [offset] of [total]. */
data class DebugVariablesResponse(
    val variables: List<DebugVariableResponse>,
    val total: Int,
    val offset: Int = 0,
)
