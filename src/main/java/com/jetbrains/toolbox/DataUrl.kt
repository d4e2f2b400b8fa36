package com.jetbrains.toolbox

import java.net.URLDecoder
import java.util.Base64

/**
 * A `data:` URL (RFC 2397), `data:[<media type>][;base64],<data>`, such as the feed gives for a tool's icon.
 */
class DataUrl private constructor(val mediaType: String, private val base64: Boolean, private val data: String) {
  /** The bytes that the URL carries. */
  fun rawData(): ByteArray =
    if (base64) Base64.getMimeDecoder().decode(data)
    else URLDecoder.decode(data.replace("+", "%2B"), Charsets.UTF_8).toByteArray(Charsets.UTF_8)

  companion object {
    private const val SCHEME = "data:"
    private const val BASE64 = ";base64"

    /** The data URL in [text], or null when it is not one. */
    fun fromString(text: String?): DataUrl? {
      if (text == null || !text.startsWith(SCHEME, ignoreCase = true)) return null
      val comma = text.indexOf(',')
      if (comma < 0) return null
      val header = text.substring(SCHEME.length, comma)
      val base64 = header.endsWith(BASE64, ignoreCase = true)
      val parameters = if (base64) header.dropLast(BASE64.length) else header
      // RFC 2397: an empty media type stands for text/plain
      val mediaType = parameters.substringBefore(';').trim().lowercase().ifEmpty { "text/plain" }
      return DataUrl(mediaType, base64, text.substring(comma + 1))
    }
  }
}
