package com.altatix.debugger.node

/** The page refused a command, did not answer in time, or its connection is gone. */
internal class CdpFailure(override val message: String) : RuntimeException(message)
