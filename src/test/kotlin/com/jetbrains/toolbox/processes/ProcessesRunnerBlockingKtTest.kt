/*
 * Checks that readAvailableByteBuffer on a pipe takes only what has been written. It reports
 * NEW_DATA_ARRIVED with the position advanced by the 3 bytes, then NOT_AVAILABLE while the writer
 * stays open.
 */
package com.jetbrains.toolbox.processes

import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test

class ProcessesRunnerBlockingKtTest {
    @Test
    fun `reading what is available returns at once when the writer has written no more`() {
        val input = PipedInputStream()
        val output = PipedOutputStream(input)
        val buff = ByteBuffer.allocate(BYTES_BUFFER_SIZE)
        // The preemptive timeout fails the test after 5 s if a read blocks.
        assertTimeoutPreemptively(Duration.ofSeconds(5)) {
            output.write("abc".toByteArray())
            assertEquals(ReadResult.NEW_DATA_ARRIVED, input.readAvailableByteBuffer(buff))
            assertEquals(3, buff.position())
            assertEquals(ReadResult.NOT_AVAILABLE, input.readAvailableByteBuffer(buff))
        }
    }
}
