/*
 * Maps a JSON array to a list on an all-or-nothing basis.
 */
package com.altatix.jackson

import tools.jackson.databind.JsonNode

/**
 * The elements of the array [node], each transformed; null when [node] is no array or when any
 * element transforms to null, so that positions in the result stay those of the array.
 */
fun <T : Any> mapElements(node: JsonNode, transform: (JsonNode) -> T?): List<T>? {
    if (!node.isArray) return null
    // map is inline, so the return null inside it leaves mapElements itself: for [1, "x"] with a
    // transform that keeps only numbers, the whole result is null.
    return node.map { transform(it) ?: return null }
}

/** The receiver form of [mapElements]. */
@JvmName("mapElementsOf")
fun <T : Any> JsonNode.mapElements(transform: (JsonNode) -> T?): List<T>? = mapElements(this, transform)
