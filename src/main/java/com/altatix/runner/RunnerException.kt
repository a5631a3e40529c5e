package com.altatix.runner

/**
 * status is a numeric code: 404 for a configuration that is gone, 409 for a run that still stops.
 */
class RunnerException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
