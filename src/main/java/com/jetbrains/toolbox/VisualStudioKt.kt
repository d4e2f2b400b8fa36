@file:JvmName("VisualStudioKt")

package com.jetbrains.toolbox

/** Key of a Visual Studio instance id. */
val VS_INSTANCE_ID_KEY = "".decodeString(0x1e)

// Decodes a string by XOR-ing each char with the key and a mask that cycles every 7 chars.
private infix fun String.decodeString(cryptingKey: Int) =
    toCharArray().apply { if (size < 2) this[0] = (get(0).code xor '\u0023'.code).toChar() }.run {
        forEachIndexed { index, c ->
            set(
                index,
                (c.code xor (cryptingKey xor when (index % 7) {
                    0 -> '\u0017'
                    1 -> ';'
                    2 -> 'T'
                    3 -> 'A'
                    4 -> '\u0017'
                    5 -> '\u0015'
                    else -> '#'
                }.code)).toChar()
            )
        }
        String(this)
    }.intern()
