/*
 * Checks that a limit of 4 splits one 10-byte write into sink writes of 4, 4 and 2 bytes, each
 * length noted by the sink. It also checks that the bytes arrive whole and in order.
 */
package com.jetbrains.toolbox.util

import java.io.ByteArrayOutputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LimitMaxWriteSizeOutputStreamTest {
    @Test
    fun `passes a large write on in chunks no larger than the limit`() {
        val chunks = mutableListOf<Int>()
        val sink = object : ByteArrayOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) {
                chunks += len
                super.write(b, off, len)
            }
        }
        val data = ByteArray(10) { it.toByte() }
        LimitMaxWriteSizeOutputStream(4, sink).use { it.write(data, 0, data.size) }
        assertEquals(listOf(4, 4, 2), chunks)
        assertArrayEquals(data, sink.toByteArray())
    }
}
