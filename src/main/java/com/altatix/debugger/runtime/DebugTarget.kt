/*
 * Declares what can be done with one debugged program: run suspends for the program's whole life,
 * while the other calls set breakpoints and exception breaks, step, pause and resume, read or
 * change variables, and close.
 */
package com.altatix.debugger.runtime

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction

/** One running, debugged program. */
interface DebugTarget {

    val id: String

    /** Runs until the target ends. */
    suspend fun run()

    /**
     * Takes the whole collection at once, and which of them took hold is read back through
     * verified.
     */
    fun breakpoints(breakpoints: Collection<Breakpoint>)

    /** The breakpoints the target accepted. */
    fun verified(): Set<String>

    suspend fun step(recordingId: String, action: StepAction): DebugRecordingResponse?

    fun pauses(): List<DebugPauseResponse>

    /** Errors in breakpoint conditions, by breakpoint. */
    fun conditionErrors(): Map<String, String>

    fun mute(muted: Boolean)

    fun control(pauseId: String, action: StepAction): Boolean

    fun runTo(pauseId: String, file: String, line: Int): Boolean

    fun pauseAll()

    fun resumeAll()

    /**
     * variables, children and evaluate return nullable responses, so a caller must handle getting
     * no answer.
     */
    fun variables(frameId: String): DebugVariablesResponse?

    fun children(ref: String, start: Int, count: Int): DebugVariablesResponse?

    fun evaluate(frameId: String, expression: String): DebugEvaluationResponse?

    fun exceptions(breaks: ExceptionBreaks)

    fun setValue(setter: String, expression: String): DebugEvaluationResponse?

    fun close()

    companion object {

        /** Separator used within ids. */
        const val SEP = "~"
    }
}
