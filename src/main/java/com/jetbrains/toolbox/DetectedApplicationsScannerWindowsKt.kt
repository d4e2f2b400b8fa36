/*
 * Builds the lookup that the Windows scanner uses to turn a Visual Studio registry version name
 * into the text it shows, falling back to the name itself. The keys and values come from a
 * 14-entry table decoded once at initialization by the same length-prefixed scheme as the scanner,
 * but with its own masks and keys.
 */
@file:JvmName("DetectedApplicationsScannerWindowsKt")
package com.jetbrains.toolbox

/**
 * Seven pairs use each of the 14 table entries exactly once, with the key and value picked by
 * index.
 */
val ourVsMarketingVersionsMap: Map<String, String> = decodeVersionStrings().let { s ->
	mapOf(
			s[8] to s[0],
			s[10] to s[13],
			s[11] to s[2],
			s[12] to s[3],
			s[9] to s[6],
			s[7] to s[4],
			s[5] to s[1]
	)
}

private fun decodeVersionStrings(): Array<String> {
	val table = arrayOfNulls<String>(14)
	// The second blob, with a different key, continues at the index the first returns.
	val next = decodeVersionBlob("", 4, 126, table, 0)
	decodeVersionBlob("", 4, 63, table, next)
	@Suppress("UNCHECKED_CAST")
	return table as Array<String>
}

// Each entry is preceded by a char holding its length; the first length is given
private fun decodeVersionBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
	var index = start
	var length = firstLength
	var pos = 0
	while (true) {
		table[index++] = decodeVersionString(key, blob.substring(pos, pos + length))
		pos += length
		if (pos >= blob.length) return index
		length = blob[pos].code
		pos++
	}
}

private fun decodeVersionString(key: Int, text: String): String {
	val chars = text.toCharArray()
	// A single-char entry gets this extra XOR before the per-position masks are applied.
	if (chars.size < 2) {
		chars[0] = (chars[0].code xor 0x37).toChar()
	}
	for (j in chars.indices) {
		val mask = when (j % 7) {
			0 -> 100
			1 -> 104
			2 -> 13
			3 -> 72
			4 -> 42
			5 -> 61
			else -> 55
		}
		chars[j] = (chars[j].code xor (key xor mask)).toChar()
	}
	return String(chars).intern()
}
