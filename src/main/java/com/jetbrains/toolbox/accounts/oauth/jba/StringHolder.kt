package com.jetbrains.toolbox.accounts.oauth.jba

/**
 * The shared string table that [JBAAuthUrls] reads its default addresses from, by index. The first commit
 * holds no encoded table for it, so the table is empty: a read fails, as the other string tables whose
 * encoded blobs are empty do when first used.
 */
object StringHolder {
  private val strings: Array<String> = emptyArray()

  fun s(index: Int): String =
    strings.getOrNull(index) ?: throw IllegalStateException("String table entry $index: the table holds no strings")
}
