/*
 * Holds HISTORY_FILENAME, which is computed at load by XORing each character with 125 and a key
 * that repeats every seven positions.
 */
@file:JvmName("LocalApplicationsHistoryHolderKt")

package com.jetbrains.toolbox

val HISTORY_FILENAME: String = decode(125, toXorChars("$\u001c<}7L,7!="))
private fun toXorChars(s: String): CharArray = s.toCharArray().apply { if (size < 2) this[0] = this[0].code.xor(0x37).toChar() }
private fun decode(i: Int, cs: CharArray): String = String(cs.apply { for (j in cs.indices) this[j] = this[j].code.xor(i.xor(when (j % 7) { 0 -> 92; 1 -> 123; 2 -> 82; 3 -> 101; 4 -> 102; 5 -> 72; else -> 55 })).toChar() }).intern()
