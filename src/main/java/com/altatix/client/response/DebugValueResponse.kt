package com.altatix.client.response

/** A value at a recorded stop, marked when it changed since the stop before. */
data class DebugValueResponse(
    val name: String,
    val type: String,
    val value: String,
    val changed: Boolean,
)
