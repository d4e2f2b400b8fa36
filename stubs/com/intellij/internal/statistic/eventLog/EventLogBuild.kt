// Stand-in for the statistics event-log library that the program's reporting uses (not available here): a
// build number such as "2.1.0.1234", compared part by part, as the build ranges of the group rules need.
package com.intellij.internal.statistic.eventLog

class EventLogBuild(private val components: List<Int>) : Comparable<EventLogBuild> {
    override fun compareTo(other: EventLogBuild): Int {
        for (i in 0 until maxOf(components.size, other.components.size)) {
            val result = components.getOrElse(i) { 0 }.compareTo(other.components.getOrElse(i) { 0 })
            if (result != 0) return result
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is EventLogBuild && compareTo(other) == 0

    override fun hashCode(): Int = components.dropLastWhile { it == 0 }.hashCode()

    override fun toString(): String = components.joinToString(".")

    companion object {
        /** The build in [text]; its leading numeric parts only (a "-SNAPSHOT" or other suffix ends it), or null. */
        fun fromString(text: String): EventLogBuild? {
            val components = text.trim().split('.').map { part -> part.takeWhile(Char::isDigit) }
                .let { parts -> parts.take(parts.indexOfFirst(String::isEmpty).takeIf { it >= 0 } ?: parts.size) }
                .map(String::toInt)
            return if (components.isEmpty()) null else EventLogBuild(components)
        }
    }
}
