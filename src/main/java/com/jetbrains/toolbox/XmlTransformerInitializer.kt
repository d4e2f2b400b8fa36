package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

internal object XmlTransformerInitializer : () -> Transformer {
    @JvmStatic
    private val transformerStrings = decodeStringArray()

    override fun invoke(): Transformer {
        return TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(transformerStrings[3], transformerStrings[4])
            setOutputProperty(transformerStrings[0], transformerStrings[7])
            setOutputProperty(transformerStrings[1], transformerStrings[10])
            setOutputProperty(transformerStrings[8], transformerStrings[5])
            setOutputProperty(transformerStrings[2], transformerStrings[6])
            setOutputProperty(transformerStrings[9], "")
        }
    }

    // Splits two encoded blobs into segments, each segment's length given by the char before it,
    // and decodes the first blob with key 8 and the second with key 47.
    private fun decodeStringArray(): Array<String?> {
        val accum = arrayOfNulls<String>(11)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var step = 10
        var i = -1
        var key = 8
        var secondPart = false
        while (true) {
            i++
            accum[count++] = encoded.substring(i, i + step) decodeString key
            i += step
            if (i < length) {
                step = encoded[i].code
                continue
            }
            if (secondPart) return accum
            encoded = ""
            length = encoded.length
            step = 41
            i = -1
            key = 47
            secondPart = true
        }
    }

}

// Decodes a string by XOR-ing each char with the key and a mask that cycles every 7 chars.
private infix fun String.decodeString(cryptingKey: Int) =
    toCharArray().apply { if (size < 2) this[0] = (get(0).code xor '\\'.code).toChar() }.run {
        forEachIndexed { index, c ->
            set(
                index,
                (c.code xor (cryptingKey xor when (index % 7) {
                    0 -> 26
                    1 -> 5
                    2 -> 33
                    3 -> 113
                    4 -> 28
                    5 -> 20
                    else -> 92
                })).toChar()
            )
        }
        String(this)
    }.intern()
