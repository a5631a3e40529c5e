/*
 * Checks mapElements, both as a function and as an extension, on a JSON array. It maps every
 * element in order, and gives null when the node is not an array or any element maps to null.
 */
package com.altatix.jackson

import com.altatix.client.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MapElementsTest {
    private val array = Json.mapper.readTree("""[1, "two", 3]""")

    @Test
    fun `both forms keep every element in order`() {
        assertEquals(listOf("1", "two", "3"), mapElements(array) { it.asString() })
        assertEquals(listOf("1", "two", "3"), array.mapElements { it.asString() })
    }

    @Test
    fun `no array or one element mapping to null gives null`() {
        assertNull(mapElements(Json.mapper.readTree("""{"a": 1}""")) { it })
        // The string two maps to null, so the whole result is null.
        assertNull(array.mapElements { it.takeIf { node -> node.isNumber } })
    }
}
