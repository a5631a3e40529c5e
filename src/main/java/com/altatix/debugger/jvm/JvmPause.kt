package com.altatix.debugger.jvm

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugLiveFrameResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugVariableResponse
import com.altatix.client.response.DebugVariablesResponse
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.ArrayReference
import com.sun.jdi.ClassNotLoadedException
import com.sun.jdi.ClassType
import com.sun.jdi.Field
import com.sun.jdi.IncompatibleThreadStateException
import com.sun.jdi.InvalidTypeException
import com.sun.jdi.InvocationException
import com.sun.jdi.ObjectCollectedException
import com.sun.jdi.ObjectReference
import com.sun.jdi.StackFrame
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.Value
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One thread stopped at a breakpoint: its frames, and the values behind them.
 *
 * A value the editor expands is not in the reply. It is held here under a short key the editor
 * sends back, and the same goes for the setters of writable variables.
 *
 * Keys carry the id of the stop they were read from. Once this stop is dropped ([release]) a key
 * has nothing to find and the lookups below answer with null.
 *
 * The objects behind the keys are pinned here, so the target does not collect them while the
 * editor still holds their keys.
 */
internal class JvmPause(
    val id: String,
    val thread: ThreadReference,
    val reason: String,
    val message: String?,
    private val runId: String,
    private val tools: JvmTools,
) {
    private val refs = ConcurrentHashMap<String, Value>()
    private val setters = ConcurrentHashMap<String, Slot>()
    /**
     * One counter numbers both ref keys ("r") and setter keys ("s"), so no two keys of this stop
     * are equal.
     */
    private val issued = AtomicInteger()

    fun response(): DebugPauseResponse = DebugPauseResponse(
        id,
        runId,
        "",
        thread.uniqueID(),
        thread.name(),
        reason,
        message,
        frames(),
    )

    private fun frames(): List<DebugLiveFrameResponse> = try {
        // Frame ids are the stop id, "~" and the index, with 0 as the innermost frame. For
        // example, "p1~2" is the third frame of stop "p1".
        thread.frames().mapIndexed { index, frame ->
            val location = frame.location()
            val file = tools.sources.file(location)
            // The source path is only sent when no file was found for the location.
            val source = if (file == null) runCatching { location.sourcePath() }.getOrNull() else null
            DebugLiveFrameResponse(
                "$id$SEP$index",
                "${simple(location.declaringType().name())}.${location.method().name()}",
                file,
                location.lineNumber(),
                source,
            )
        }
    } catch (_: IncompatibleThreadStateException) {
        // The thread is no longer suspended — no stack to show.
        emptyList()
    }

    /** The frame a key was read from, or null when the key belongs to another stop. */
    fun frameIndex(frameId: String): Int? =
        frameId.takeIf { it.startsWith("$id$SEP") }?.substringAfterLast(SEP)?.toIntOrNull()

    /** The language a frame was written in, read off the name of the source file it executes. */
    fun language(index: Int): String? {
        val file = runCatching { thread.frame(index).location().sourceName() }.getOrNull()
            ?: return null
        return when {
            file.endsWith(".kt") || file.endsWith(".kts") -> "kotlin"
            file.endsWith(".java") -> "java"
            else -> null
        }
    }

    fun variables(index: Int): DebugVariablesResponse {
        // If the thread is not suspended, the exception from here reaches the caller.
        val frame = thread.frame(index)
        val locals = try {
            // Arguments first; the sort is stable, so each group keeps its order.
            frame.visibleVariables()
                .sortedBy { if (it.isArgument) 0 else 1 }
                .map { local -> variable(local.name(), frame.getValue(local), local.typeName(), Slot.Local(index, local.name(), local.typeName())) }
        } catch (_: AbsentInformationException) {
            // Without local variable information only `this` is listed.
            emptyList()
        }
        // `this` is not among the visible variables.
        val self = thisOf(frame)?.let { listOf(variable("this", it, it.referenceType().name())) }.orEmpty()

        return (locals + self).let { DebugVariablesResponse(it, it.size) }
    }

    /**
     * This is null in static and native methods.
     */
    private fun thisOf(frame: StackFrame): ObjectReference? = frame.thisObject()

    fun variable(name: String, value: Value?, declared: String? = null, slot: Slot? = null): DebugVariableResponse {
        // Without a value, the type comes from the declared name, and "null" is used when there is
        // none.
        val type = if (value != null) tools.values.typeName(value.type()) else simple(declared ?: "null")
        val text = tools.values.write(value)

        val expandable = when (value) {
            is ArrayReference -> value.length() > 0
            is StringReference -> false
            is ObjectReference -> !leaf(value)
            else -> false
        }

        // expandable is only true for a reference, so value is not null here.
        val reference = if (expandable) keep(value!!) else null
        val setter = slot?.let {
            // Each call issues a fresh key, even for a slot that already has one. The keys pile up
            // until release.
            val key = "$id${SEP}s${issued.incrementAndGet()}"
            setters[key] = it
            key
        }

        return DebugVariableResponse(
            name,
            type,
            text,
            reference,
            (value as? ArrayReference)?.length(),
            setter,
        )
    }

    fun children(ref: String, start: Int, count: Int): DebugVariablesResponse? {
        val value = refs[ref] ?: return null

        // Array elements and fields can be written back; entries read out of a collection cannot.
        val all = when {
            value is ArrayReference ->
                (0 until value.length()).map { i -> Child("[$i]", { value.getValue(i) }, Slot.Element(value, i)) }
            value !is ObjectReference -> emptyList()
            else -> elements(value) ?: fields(value)
        }

        // Only the children on the page are read. For example, start 10 and count 5 over 12
        // children gives [10] and [11], with 12 as the total.
        val page = all.drop(start).take(count).map { child ->
            variable(child.name, child.read(), slot = child.slot)
        }
        return DebugVariablesResponse(page, all.size, start)
    }

    /**
     * The entries a map or collection holds, rather than the fields it keeps them in.
     *
     * Entries are taken by running the collection's own `toArray` in the target. When that is not
     * possible the answer is null, and the caller falls back to the fields.
     */
    private fun elements(value: ObjectReference): List<Child>? {
        // Arrays and interface types have no interface list here, so their fields are shown
        // instead.
        val type = value.referenceType() as? ClassType ?: return null
        // allInterfaces includes inherited interfaces, so a List or a HashMap is matched too.
        val kinds = type.allInterfaces().map { it.name() }.toSet()
        return try {
            when {
                "java.util.Map" in kinds -> {
                    // A missing zero-argument method also falls back to the fields.
                    val entries = invoke(value, "entrySet") as? ObjectReference ?: return null
                    val entrySet = invoke(entries, "toArray") as? ArrayReference ?: return null
                    // Pinned so the target does not collect the array while its entries are read.
                    keep(entrySet)
                    // Each entry is labelled by its key and reads its value.
                    entrySet.values.map { entry ->
                        val pair = entry as ObjectReference
                        // Every entry's key is read in the target up front to name it, while its
                        // value is only read when its page is shown.
                        Child(
                            name = tools.values.write(invoke(pair, "getKey")),
                            read = { invoke(pair, "getValue") },
                        )
                    }
                }
                "java.util.Collection" in kinds -> {
                    val array = invoke(value, "toArray") as? ArrayReference ?: return null
                    keep(array)
                    (0 until array.length()).map { i -> Child("[$i]", { array.getValue(i) }) }
                }
                else -> null
            }
        } catch (_: IncompatibleThreadStateException) {
            // The thread was not suspended by an event, so no method can be run on it.
            null
        } catch (_: InvocationException) {
            // The call threw in the target: let the fields answer instead.
            null
        }
    }

    /**
     * Inherited fields are included and static ones are left out.
     */
    private fun fields(value: ObjectReference): List<Child> =
        value.referenceType().allFields().filterNot { it.isStatic }.map { field ->
            Child(field.name(), { value.getValue(field) }, Slot.Member(value, field))
        }

    private class Child(val name: String, val read: () -> Value?, val slot: Slot? = null)

    /** Something that can be given a new value: a frame's local, an object's field or an array's element. */
    sealed interface Slot {
        data class Local(val frame: Int, val name: String, val typeName: String) : Slot
        data class Member(val target: ObjectReference, val field: Field) : Slot
        data class Element(val array: ArrayReference, val index: Int) : Slot
    }

    /** Write a value, computed by [evaluate] for a frame and a type, to the slot a setter key names. */
    fun set(setter: String, evaluate: (frame: Int, type: String) -> Value?): DebugEvaluationResponse? {
        val slot = setters[setter] ?: return null
        return try {
            when (slot) {
                is Slot.Local -> {
                    // The value is evaluated in the frame that owns the local, before the local is
                    // looked up again.
                    val value = evaluate(slot.frame, slot.typeName)
                    // StackFrame objects stop being valid once the thread resumes, so slots keep
                    // the frame's index and the frame is read again here.
                    val frame = thread.frame(slot.frame)
                    val found = frame.visibleVariableByName(slot.name)
                        ?: return DebugEvaluationResponse(error = "`${slot.name}` is no longer in scope.")
                    frame.setValue(found, value)
                    // The reply gets a new setter key for the same slot.
                    DebugEvaluationResponse(variable(slot.name, value, slot.typeName, slot))
                }
                is Slot.Member -> {
                    // Fields and elements are not tied to a frame, so their values are evaluated
                    // in the top frame.
                    val value = evaluate(0, slot.field.typeName())
                    slot.target.setValue(slot.field, value)
                    DebugEvaluationResponse(variable(slot.field.name(), value, slot.field.typeName(), slot))
                }
                is Slot.Element -> {
                    // The element type is the array's type name less one "[]": "int[]" gives
                    // "int", and "java.lang.String[][]" gives "java.lang.String[]".
                    val value = evaluate(0, slot.array.referenceType().name().removeSuffix("[]"))
                    slot.array.setValue(slot.index, value)
                    // No declared type is passed, so a null written here is typed "null".
                    DebugEvaluationResponse(variable("[${slot.index}]", value, slot = slot))
                }
            }
        } catch (error: InvalidTypeException) {
            DebugEvaluationResponse(error = "That value is not of the variable's type: ${error.message ?: "a different type"}.")
        } catch (_: ClassNotLoadedException) {
            DebugEvaluationResponse(error = "The variable's type is not loaded in the program yet, so nothing can be given to it.")
        } catch (_: IncompatibleThreadStateException) {
            DebugEvaluationResponse(error = "This thread is not stopped at a breakpoint or a step, so its variables cannot be changed.")
        } catch (_: AbsentInformationException) {
            DebugEvaluationResponse(error = "This code was compiled without its variables' names (javac -g), so they cannot be changed.")
        }
    }

    /** Run a zero-argument method on the target, or null when there is none of that name. */
    private fun invoke(target: ObjectReference, name: String): Value? {
        // The first overload with no parameters is used.
        val method = target.referenceType().methodsByName(name)
            .firstOrNull { it.argumentTypeNames().isEmpty() } ?: return null
        // Only this thread runs during the call. The others stay suspended.
        return target.invokeMethod(thread, method, emptyList(), ObjectReference.INVOKE_SINGLE_THREADED)
    }

    /** A reference read whole from its text: strings, boxes, big numbers and enums. */
    private fun leaf(value: ObjectReference): Boolean {
        val type = value.referenceType()
        if (type.name() in LEAVES) return true
        val klass = type as? ClassType ?: return false
        return klass.isEnum
    }

    private fun keep(value: Value): String {
        val key = "$id${SEP}r${issued.incrementAndGet()}"
        // Pin the object so the target cannot collect it while the editor still holds the key.
        try {
            (value as? ObjectReference)?.disableCollection()
        } catch (_: ObjectCollectedException) {
            // Already collected; nothing to pin.
        }
        // The key is stored even when the object was already collected.
        refs[key] = value
        return key
    }

    /** Let go of every object this stop kept, so the program can collect them again. */
    fun release() {
        // enableCollection on a collected object throws, which is ignored.
        refs.values.forEach {
            try {
                (it as? ObjectReference)?.enableCollection()
            } catch (_: Exception) {
                // Already gone is the state asked for.
            }
        }
        // After this, every key of this stop finds nothing.
        refs.clear()
        setters.clear()
    }

    /**
     * "java.util.HashMap" gives "HashMap".
     */
    private fun simple(name: String): String = name.substringAfterLast('.')

    companion object {
        /** Joins the stop id to what it names, so a key of another stop names nothing here. */
        const val SEP = "~"

        private val LEAVES = setOf(
            "java.lang.String", "java.lang.Integer", "java.lang.Long", "java.lang.Double",
            "java.lang.Float", "java.lang.Short", "java.lang.Byte", "java.lang.Boolean",
            "java.lang.Character", "java.math.BigDecimal", "java.math.BigInteger",
        )
    }
}
