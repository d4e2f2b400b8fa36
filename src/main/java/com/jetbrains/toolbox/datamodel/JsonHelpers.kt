/*
 * Defines the shared JSON settings and small helpers that read and build kotlinx JsonElement trees
 * without hand-written casts. The readers accept a nullable element, so lookups such as
 * element[key] chain straight into asString, asText or toInt. Each of these returns the value,
 * falls back to the given default, or throws IllegalArgumentException. The put and set overloads
 * wrap plain strings, booleans and maps into JSON elements before storing them.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * The JSON format of the feeds and of the files kept on disk: unknown keys are skipped and unknown
 * enum values fall back to the default so that newer feeds still load; defaults are written out.
 */
@OptIn(ExperimentalSerializationApi::class)
val jsonx: Json = Json {
  // Together these settings let a feed still decode when it has extra keys, unquoted strings,
  // unknown enum values, or a null for a non-null field with a default. An enum value in any case
  // also matches, so zip reads as Zip.
  ignoreUnknownKeys = true
  isLenient = true
  encodeDefaults = true
  coerceInputValues = true
  decodeEnumsCaseInsensitive = true
}

/** Wraps a map of JSON values into an object. */
fun Map<String, JsonElement>.json(): JsonObject = JsonObject(this)

/** Parses these bytes as a JSON object; [source] names where they came from in the error. */
fun ByteArray.parseJsonObject(source: String): JsonObject =
  jsonx.parseToJsonElement(decodeToString()) as? JsonObject
    ?: throw IllegalArgumentException("JSON object expected in $source")

/** This element as an object; fails when it is missing or not an object. */
fun JsonElement?.toObject(): JsonObject =
  this as? JsonObject ?: throw IllegalArgumentException("JSON object expected, got $this")

/** The member [key] of this element when it is an object. */
operator fun JsonElement.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

/** The string content of this primitive; [default] when it is missing, fails if there is none. */
fun JsonElement?.asString(default: String? = null): String = when (this) {
  // JsonNull is itself a JsonPrimitive; matching it first keeps a JSON null from coming back as
  // the text null.
  null, JsonNull -> default ?: throw IllegalArgumentException("JSON string expected")
  is JsonPrimitive -> content
  else -> default ?: throw IllegalArgumentException("JSON string expected, got $this")
}

/** The text of this element: the content of a primitive, the JSON text of anything else. */
fun JsonElement?.asText(default: String? = null): String = when (this) {
  // Unlike asString, an object or array is returned as its JSON text instead of failing.
  null, JsonNull -> default ?: throw IllegalArgumentException("JSON value expected")
  is JsonPrimitive -> content
  else -> toString()
}

/** The integer value of this primitive; [default] when it is missing or not an integer. */
fun JsonElement?.toInt(default: Int? = null): Int =
  (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.intOrNull ?: default
    ?: throw IllegalArgumentException("JSON integer expected, got $this")

/**
 * Each put returns the value previously stored under the key, or null.
 */
fun MutableMap<String, JsonElement>.put(key: String, value: String): JsonElement? = put(key, JsonPrimitive(value))

fun MutableMap<String, JsonElement>.put(key: String, value: Boolean): JsonElement? = put(key, JsonPrimitive(value))

fun MutableMap<String, JsonElement>.put(key: String, value: Map<String, JsonElement>): JsonElement? = put(key, JsonObject(value))

operator fun MutableMap<String, JsonElement>.set(key: String, value: Map<String, JsonElement>) {
  put(key, JsonObject(value))
}

/** ISO-8601 text of this instant, in UTC. */
fun Instant.toISOString(): String = DateTimeFormatter.ISO_INSTANT.format(this)
