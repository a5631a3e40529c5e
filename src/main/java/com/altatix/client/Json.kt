/*
 * One shared Jackson mapper with the Kotlin module registered; write turns any value, null
 * included, into its JSON text through it.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The JSON mapper the client types are written and read with; Kotlin constructors and their defaults are honoured. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().build())
        .build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
