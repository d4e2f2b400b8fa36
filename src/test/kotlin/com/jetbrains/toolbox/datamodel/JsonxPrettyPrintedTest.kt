/*
 * Checks that JsonxPrettyPrinted writes a report with four-space indentation, one array element
 * per line and a field left at its default still written. It also checks that Jsonx reads that
 * text back to an equal object.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JsonxPrettyPrintedTest {
    @Serializable
    data class Report(val recorder: String, val events: List<Int>, val build: String = "unknown")

    @Test
    fun `writes reports indented with their default fields, and they read back`() {
        val report = Report("tool", listOf(1, 2))
        val text = JsonxPrettyPrinted.encodeToString(Report.serializer(), report)
        assertEquals(
            """
            {
                "recorder": "tool",
                "events": [
                    1,
                    2
                ],
                "build": "unknown"
            }
            """.trimIndent(),
            text,
        )
        assertEquals(report, Jsonx.decodeFromString(Report.serializer(), text))
    }
}
