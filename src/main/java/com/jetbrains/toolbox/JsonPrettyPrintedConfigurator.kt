/*
 * Configures a Json builder to encode default-valued properties and to emit indented, multi-line
 * output.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonBuilder

internal object JsonPrettyPrintedConfigurator : Function1<JsonBuilder, Unit> {
    override fun invoke(jsonBuilder: JsonBuilder) {
        jsonBuilder.encodeDefaults = true
        jsonBuilder.prettyPrint = true
    }
}
