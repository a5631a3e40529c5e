/*
 * Declares the suspendable debugger API: starting sessions, editing breakpoints, steering paused
 * runs, inspecting frames and stepping through recordings. Sessions and pauses are StateFlows, so
 * they always hold a current list, while breakpoint and recording updates come as plain Flows.
 * Most mutating calls return the resulting snapshot instead of Unit, and closing goes through
 * AutoCloseable.
 */
package com.altatix.debugger

import com.altatix.client.response.BreakpointResponse
import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugHistoryEntryResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugSessionResponse
import com.altatix.client.response.DebugVariablesResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface DebugManager : AutoCloseable {
    val sessions: StateFlow<List<DebugSessionResponse>>

    /**
     * Unlike sessions and paused, this Flow promises no current value to new collectors.
     */
    val breakpointChanges: Flow<List<BreakpointResponse>>

    val recordingChanges: Flow<DebugRecordingResponse>

    suspend fun start(configurationId: String): DebugSessionResponse

    suspend fun breakpoints(): List<BreakpointResponse>

    suspend fun setBreakpoints(
        file: String,
        lines: List<Int>,
    ): List<BreakpointResponse>

    /**
     * Addresses one line, where setBreakpoints takes a list of lines for a file.
     */
    suspend fun hold(
        file: String,
        line: Int,
        hold: Boolean,
    ): List<BreakpointResponse>

    suspend fun recordings(): List<DebugRecordingResponse>

    suspend fun history(): List<DebugHistoryEntryResponse>

    suspend fun recording(id: String): DebugRecordingResponse

    suspend fun clearHistory()

    suspend fun detach(runId: String): List<DebugSessionResponse>

    val paused: StateFlow<List<DebugPauseResponse>>

    suspend fun options(
        file: String,
        line: Int,
        mode: String?,
        condition: String?,
        enabled: Boolean?,
    ): List<BreakpointResponse>

    suspend fun mute(muted: Boolean): Boolean

    suspend fun exceptions(): ExceptionBreaks

    suspend fun exceptions(breaks: ExceptionBreaks): ExceptionBreaks

    suspend fun setValue(
        setter: String,
        value: String,
    ): DebugEvaluationResponse

    /**
     * Callers holding text can convert it with StepAction.of, which throws status 400 for unknown
     * names.
     */
    suspend fun control(
        pauseId: String,
        action: StepAction,
    ): List<DebugPauseResponse>

    suspend fun runTo(
        pauseId: String,
        file: String,
        line: Int,
    ): List<DebugPauseResponse>

    suspend fun pauseRun(runId: String): List<DebugPauseResponse>

    suspend fun resumeRun(runId: String): List<DebugPauseResponse>

    suspend fun variables(frameId: String): DebugVariablesResponse

    suspend fun children(
        ref: String,
        start: Int,
        count: Int,
    ): DebugVariablesResponse

    suspend fun evaluate(
        frameId: String,
        expression: String,
    ): DebugEvaluationResponse

    /**
     * Shares StepAction with control but targets a recording id and returns a recording.
     */
    suspend fun step(
        recordingId: String,
        action: StepAction,
    ): DebugRecordingResponse
}
