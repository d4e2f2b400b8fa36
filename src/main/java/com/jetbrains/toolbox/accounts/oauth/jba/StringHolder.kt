/*
 * Serves strings from a fixed table by index. The table is declared empty, so every call to s
 * throws IllegalStateException naming the index, whatever the index is.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

/**
 * The shared string table that [JBAAuthUrls] reads its default addresses from, by index. The table is
 * empty: a read fails.
 */
object StringHolder {
  private val strings: Array<String> = emptyArray()

  fun s(index: Int): String =
    strings.getOrNull(index) ?: throw IllegalStateException("String table entry $index: the table holds no strings")
}
