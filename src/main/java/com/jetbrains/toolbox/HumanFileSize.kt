package com.jetbrains.toolbox

import java.util.Locale

/** A byte count as people read it: bytes below 1 KB, else one decimal in the largest binary unit, e.g. "1.5 GB". */
fun humanFileSize(size: Long): String {
    if (size < 1024) return "$size B"
    val units = listOf("KB", "MB", "GB", "TB", "PB", "EB")
    var value = size / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}
