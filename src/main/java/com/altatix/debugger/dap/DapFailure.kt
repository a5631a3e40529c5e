package com.altatix.debugger.dap

/** The debug adapter refused a request, did not answer in time, or its connection is gone. */
class DapFailure(override val message: String) : RuntimeException(message)
