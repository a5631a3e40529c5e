/*
 * Tests NodeScript, which links a script loaded in Node to project files through its source map,
 * and NodeValues, which formats V8 remote objects. Script lines are zero-based and file lines
 * one-based. original(line, column) answers the source file and line behind a compiled position.
 * position(file, line) answers the compiled position where that line's code starts. A source
 * inside the project is named by its path relative to the project, and one outside it by its
 * absolute path in the third place.
 */
package com.altatix.debugger.node

import com.altatix.client.Json
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.debugger.DebugLimits
import com.altatix.debugger.runtime.TargetContext
import com.altatix.debugger.runtime.TargetListener
import com.altatix.debugger.source.SourceFiles
import java.net.URLEncoder
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NodeScriptTest {
    @TempDir
    lateinit var root: Path

    /**
     * Lazy because root is a lateinit field that JUnit fills after construction; reading it in an
     * initializer would throw.
     */
    private val project by lazy { root.resolve("project") }

    /**
     * Built lazily for the same reason, with a listener that ignores every event.
     */
    private val context by lazy {
        val listener = object : TargetListener {
            override fun recorded(recording: DebugRecordingResponse) {}
            override fun verifiedChanged() {}
        }
        TargetContext("run", SourceFiles(project, emptyList()), { _, _ -> null }, listener, DebugLimits(), { 0L }, project)
    }

    @Test
    fun aMapLeadsFromCompiledColumnsToOriginalLinesAndBack() {
        project.resolve("out").createDirectories()
        // Line 1: an unmapped column 2, calc.ts line 4 from column 4, lib.ts line 8 from column 10.
        // Line 2: calc.ts line 6, then calc.ts line 4 again.
        val map = """{"version":3,"sourceRoot":"../src","sources":["calc.ts","${root.resolve("lib.ts")}"],"mappings":"E,EAGA,MCIA;ADFA,MAFA"}"""
        project.resolve("out/app.js.map").writeText(map)
        // The map name is relative to the script URL, so the map is read from out/app.js.map.
        val script = NodeScript.of("1", project.resolve("out/app.js").toUri().toString(), "app.js.map", context)

        assertEquals(Triple("src/calc.ts", 4, null), script.original(0, 0))
        assertEquals(Triple("src/calc.ts", 4, null), script.original(0, 9))
        // A source outside the project has no project path; its absolute path fills the third
        // place instead.
        assertEquals(Triple(null, 8, root.resolve("lib.ts").toString()), script.original(0, 12))
        // Where a line's code starts first; a line the map has no code for has none in the script either.
        assertEquals(0 to 4, script.position("src/calc.ts", 4))
        assertEquals(1 to 0, script.position("src/calc.ts", 6))
        assertNull(script.position("src/calc.ts", 5))
        assertEquals(2 to 0, script.position("out/app.js", 3))
        assertEquals(listOf(true, false), listOf(script.holds("src/calc.ts"), script.holds("src/other.ts")))
    }

    @Test
    fun aScriptOutsideTheProjectIsNoFileOfItsOwnButItsMapMayLeadIntoIt() {
        // A node: URL names no file, so the script has no path.
        assertNull(NodeScript.of("1", "node:internal/timers", "", context).path)
        val outside = NodeScript.of("2", root.resolve("lib/index.js").toString(), "", context)
        // With no map and no project file of its own, the script maps nothing.
        assertEquals(listOf(null, null), listOf(outside.file, outside.original(4, 0)))

        // A data: URL that is not base64 is percent-encoded, where "+" stands for itself.
        val map = """{"version":3,"sources":["../project/src/a+b.ts"],"mappings":";AACA"}"""
        // URLEncoder writes + as %2B. Putting the + back checks that the data: URL decoder keeps +
        // literal instead of reading it as a space.
        val inline = "data:application/json," + URLEncoder.encode(map, Charsets.UTF_8).replace("%2B", "+")
        val mapped = NodeScript.of("3", root.resolve("lib/index.js").toString(), inline, context)
        // The source ../project/src/a+b.ts is resolved from the lib folder, which lands it inside
        // the project.
        assertEquals(Triple("src/a+b.ts", 2, null), mapped.original(1, 0))
    }

    @Test
    fun valuesAreWrittenAndTypedAsJavaScriptShowsThem() {
        val values = listOf(
            """{"type":"string","value":"say \"hi\"\n"}""" to "string \"say \\\"hi\\\"\\n\"",
            """{"type":"number","unserializableValue":"-0","description":"-0"}""" to "number -0",
            """{"type":"number","value":1.5,"description":"1.5"}""" to "number 1.5",
            """{"type":"object","subtype":"null","value":null}""" to "null null",
            """{"type":"object","subtype":"array","className":"Array","description":"Array(3)","objectId":"1"}""" to "Array Array(3)",
            """{"type":"function","className":"Function","description":"function f() {}","objectId":"2"}""" to "Function function f() {}",
            """{"type":"undefined"}""" to "undefined undefined",
        ).map { (json, shown) -> Json.mapper.readTree(json) to shown }
        // As the pairs show, the className is used when present, then the subtype, then the type.
        // Strings are quoted with JavaScript escapes, and other values are shown by their
        // description.
        assertEquals(values.map { it.second }, values.map { (value, _) -> "${NodeValues.type(value)} ${NodeValues.text(value)}" })
        // Only an object opens, and only a collection has a size.
        assertEquals(listOf(false, false, false, false, true, false, false), values.map { NodeValues.opens(it.first) })
        assertEquals(listOf(null, null, null, null, 3, null, null), values.map { NodeValues.size(it.first) })
        // A missing value has an empty type.
        assertEquals("", NodeValues.type(null))
        val long = Json.mapper.readTree("""{"type":"string","value":"${"x".repeat(10_005)}"}""")
        // Strings are cut at 10,000 characters and the rest is counted, so 10,005 characters leave
        // +5.
        assertEquals("\"${"x".repeat(10_000)}\" (+5 more characters)", NodeValues.text(long))

        // Handed back to V8 by its object, by its unwritable form, as nothing, or by its value.
        assertEquals(
            listOf(mapOf("objectId" to "1"), mapOf("unserializableValue" to "-0"), emptyMap(), mapOf("value" to Json.mapper.readTree("1.5"))),
            listOf(values[4], values[1], values[6], values[2]).map { NodeValues.argument(it.first) },
        )
    }
}
