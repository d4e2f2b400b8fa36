package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.JsonConfigurator
import com.jetbrains.toolbox.JsonPrettyPrintedConfigurator
import kotlinx.serialization.json.Json

/** The project's JSON format ([jsonx]) as [JsonConfigurator] sets it up. */
val Jsonx: Json = Json(jsonx, JsonConfigurator)

/** The same format, written indented for people to read. */
val JsonxPrettyPrinted: Json = Json(Jsonx, JsonPrettyPrintedConfigurator)
