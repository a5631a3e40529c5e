package com.altatix.debugger.eval

/** An expression that cannot be read or run in the frame it was asked of; the message says why. */
class EvaluationException(override val message: String) : RuntimeException(message)
