/*
 * Checks a JSON query against a map of known properties and collects messages for conditions that
 * fail. evaluate walks each query key: a nested object maps operator names to operands, each
 * applied through the operators table to the property's value, while a plain value is checked with
 * one default operator. Comparison operators go through compareTo, which coerces both sides to Int
 * or Version when either side already is one and otherwise compares strings. Keys, operator names
 * and messages come from string tables decoded once at load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decoded at load with value 22; a single-char input also gets an extra XOR with the given char
 * first.
 */
@JvmField
val ERROR_MESSAGE: String = createStringEncoder(22, "".toXorChar('\b'))

private fun String.toXorChar(c: Char): CharArray {
    val chars = this.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor c.code).toChar()
    return chars
}

// Decodes a string constant by XOR-ing each char with the seed and a rotating mask.
private fun createStringEncoder(value: Int, bytes: CharArray): String {
    for (i in bytes.indices) {
        val x = when (i % 7) {
            0 -> 0x0c
            1 -> 0x0c
            2 -> 0x66
            3 -> 0x52
            4 -> 0x31
            5 -> 0x11
            else -> 0x08
        }
        val char = bytes[i]
        // With value 22, index 0 uses 22 xor 0x0c = 26, and the mask repeats every 7 chars.
        bytes[i] = (char.toInt().xor(value xor x)).toChar()
    }
    return String(bytes).intern()
}


class Query(private val properties: Map<String, Any> = emptyMap()) {
    private val operators: Map<String, (Any, Any) -> Boolean> = mapOf(
        strings[1] to ::intersect,
        strings[10] to ::containInsensitively,
        strings[6] to { a, b -> compareTo(a, b) > 0 },
        strings[7] to { a, b -> compareTo(a, b) >= 0 },
        strings[3] to { a, b -> compareTo(a, b) < 0 },
        strings[13] to { a, b -> compareTo(a, b) <= 0 },
    )

    /**
     * An empty result means every check passed; some mismatches return a one-element list at once,
     * discarding the reasons gathered so far.
     */
    fun evaluate(query: JsonObject): List<String> {
        val reasons = mutableListOf<String>()
        val handlers = ApplicationManagerImpl.applicationHandlers()
        query.forEach { (key, value) ->
            if (properties.containsKey(key)) {
                if (value is JsonObject) {
                    value.forEach { (operator, operand) ->
                        if (operator == strings[8] && handlers != null) {
                            return@forEach
                        }
                        if (operator in operators) {
                            val contained = operators.getValue(operator)
                            val check = properties.getValue(key)
                            val terms = operand?.jsonPrimitive?.contentOrNull ?: ""
                            if (!contained(check, terms)) {
                                val reason = value[strings[0]]?.jsonPrimitive?.contentOrNull ?: ""
                                // The failure message comes from the strings[0] entry of the same
                                // object, with strings[12] replaced by the property's value.
                                reasons.add(reason.replace(strings[12], check.toString()))
                                if (handlers == null) {
                                    // Without handlers the object is read as a primitive, which throws
                                    value.jsonPrimitive
                                }
                            }
                        } else {
                            // An operator missing from the table ends evaluation with the
                            // strings[5] result.
                            return listOf(strings[5])
                        }
                    }
                } else {
                    val terms = value?.jsonPrimitive?.contentOrNull ?: ""
                    val contained = operators.getValue(strings[11])
                    // A plain value is checked with the operator stored under strings[11], and a
                    // mismatch ends evaluation with the strings[5] result.
                    if (!contained(properties[key] ?: "", terms)) {
                        return listOf(strings[5])
                    }
                }
            } else {
                // A query key with no matching property ends evaluation with the strings[2]
                // result.
                return listOf(strings[2])
            }
        }

        return reasons
    }

    /** Some value of the comma-separated [check] is one of the comma-separated [terms]. */
    private fun intersect(check: Any, terms: Any): Boolean = splitTerms(check).intersect(splitTerms(terms).toSet()).isNotEmpty()

    /** [check] is one of the comma-separated [terms], in any case. */
    private fun containInsensitively(check: Any, terms: Any): Boolean =
        splitTerms(terms).any { it.equals(check.toString(), ignoreCase = true) }

    /**
     * Blank pieces are dropped, so " a, ,b " gives [a, b] and an empty value gives no terms, which
     * makes intersect false.
     */
    private fun splitTerms(value: Any): List<String> = value.toString().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private fun compareTo(first: Any, second: Any): Int {
        // Operands always arrive as strings, so the property's type picks the branch: property 5
        // against "3" becomes 5.compareTo(3) > 0. Int wins over Version, and plain strings compare
        // lexically, so "10" sorts before "9".
        return when {
            first is Int || second is Int -> toInt(first).compareTo(toInt(second))
            first is Version || second is Version -> toVersion(first).compareTo(toVersion(second))
            else -> first.toString().compareTo(second.toString())
        }
    }

    private fun toInt(value: Any): Int {
        // Numbers are truncated, strings are parsed and throw NumberFormatException when not
        // numeric, and anything else counts as 0.
        return when(value) {
            is Number -> value.toInt()
            is String -> value.toInt()
            else -> 0
        }
    }

    private fun toVersion(value: Any): Version {
        // Values that are neither Version nor String compare as Version.ZERO.
        return when (value) {
            is Version -> value
            is String -> Version(value)
            else -> Version.ZERO
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the class's string table from two length-prefixed encoded parts
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(15)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 13
            var index = -1
            var key = 119
            var secondPart = false
            while (true) {
                // The first part starts with length 13 and key 119, the second with length 4 and
                // key 22; each later chunk's length is the char that follows the previous chunk.
                index++
                decoded[count++] = decode(key, unmask(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 4
                index = -1
                key = 22
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Single-char chunks are XORed with 0x3e before the main pass.
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 109
                    1 -> 67
                    2 -> 18
                    3 -> 111
                    4 -> 110
                    5 -> 12
                    else -> 62
                }
                // The mask cycles with i % 7, so at index 0 key 119 gives 119 xor 109 = 26.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
