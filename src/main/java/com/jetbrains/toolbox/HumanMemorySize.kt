package com.jetbrains.toolbox

import java.util.Locale
import kotlin.math.abs

/**
 * An amount of memory for people to read, such as `512 B`, `1.5 MB` or, with [si] off (steps of 1024), `1.5 MiB`.
 */
fun humanMemorySize(bytes: Number, si: Boolean = true): String {
  val unit = if (si) 1000.0 else 1024.0
  var value = bytes.toDouble()
  if (abs(value) < unit) return String.format(Locale.ROOT, "%.0f B", value)
  var prefix = -1
  while (abs(value) >= unit && prefix < PREFIXES.lastIndex) {
    value /= unit
    prefix++
  }
  val name = if (si) PREFIXES[prefix].let { if (it == 'K') "k" else "$it" } else "${PREFIXES[prefix]}i"
  return String.format(Locale.ROOT, "%.1f %sB", value, name)
}

private const val PREFIXES = "KMGTPE"
