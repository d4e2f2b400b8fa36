// Stand-in for the maker's usage-statistics reporting library (not available here): the logger through which
// the program records events. Each call makes a LogEvent stamped with the session, build, bucket and time and
// hands it to the FeatureUsageLogWriter, which the program supplies (it writes the event log file).
package com.jetbrains.fus.reporting.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.model.lion3.LogEventGroup
import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventId
import com.jetbrains.fus.reporting.schema.EventId1
import com.jetbrains.fus.reporting.schema.EventId2
import com.jetbrains.fus.reporting.schema.EventLogEvent
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.VarargEventId

/** Where the logger puts the events it makes. */
interface FeatureUsageLogWriter {
    fun log(logEvent: LogEvent)
}

class FeatureUsageLogger(
    private val recorderVersion: Int,
    private val sessionId: String,
    private val build: String,
    private val bucket: Int,
    private val writer: FeatureUsageLogWriter,
) {
    fun log(counter: EventId) = write(counter.group, counter.eventId, emptyMap())

    fun <A> log(counter: EventId1<A>, value: A) = write(counter.group, counter.eventId, fields { field(counter.field, value) })

    // The parameter names are those the account counters are called with.
    fun <A, B> log(counter: EventId2<A, B>, accountAuth: A, type: B) =
        write(counter.group, counter.eventId, fields {
            field(counter.field1, accountAuth)
            field(counter.field2, type)
        })

    /** Records [counter] with the fields that [fill] sets on a fresh fields object. */
    fun <T : EventFields> logVararg(counter: VarargEventId<T>, fill: (T) -> Unit) =
        write(counter.group, counter.eventId, counter.fields().also(fill).data)

    /** Records that [group] is being reported, so that a group without events still shows in the statistics. */
    fun logBaseline(group: EventLogGroup) =
        write(group, BASELINE_EVENT_ID, fields { field(BASELINE_EVENTS_FIELD, group.events.map(EventLogEvent::eventId)) })

    private fun fields(block: EventFields.() -> Unit): Map<String, Any> = EventFields().apply(block).data

    private fun write(group: EventLogGroup, eventId: String, data: Map<String, Any>) {
        writer.log(LogEvent(recorderVersion, sessionId, build, bucket, System.currentTimeMillis(),
                            LogEventGroup(group.id, group.version), LogEventAction(eventId, data.toMap())))
    }

    companion object {
        const val BASELINE_EVENT_ID = "baseline"
        const val BASELINE_EVENTS_FIELD = "events"
    }
}
