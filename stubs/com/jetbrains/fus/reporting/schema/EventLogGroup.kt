// Stand-in for the maker's usage-statistics reporting library (not available here): the schema part, with which
// a program declares its event groups, their events and the fields each event carries. Only what this program
// calls is here; the events are written by FeatureUsageLogger (com.jetbrains.fus.reporting.lion3).
package com.jetbrains.fus.reporting.schema

/** A named, versioned group of events; each event of the group is declared through one of its factory methods. */
open class EventLogGroup(val id: String, val version: Int) {
    private val declared = mutableListOf<EventLogEvent>()

    /** The events declared in this group so far. */
    val events: List<EventLogEvent> get() = declared

    private fun <E : EventLogEvent> register(event: E): E = event.also { declared += it }

    fun event(eventId: String): EventId = register(EventId(this, eventId))

    fun <A> event(eventId: String, field: String): EventId1<A> = register(EventId1(this, eventId, field))

    fun <A, B> event(eventId: String, field1: String, field2: String): EventId2<A, B> =
        register(EventId2(this, eventId, field1, field2))

    fun <T : EventFields> varargEvent(eventId: String, fields: () -> T): VarargEventId<T> =
        register(VarargEventId(this, eventId, fields))
}

/** An event of [group]; [eventId] is unique within the group. */
abstract class EventLogEvent(val group: EventLogGroup, val eventId: String)

/** An event without data. */
class EventId(group: EventLogGroup, eventId: String) : EventLogEvent(group, eventId)

/** An event with one value, stored under [field]. */
class EventId1<A>(group: EventLogGroup, eventId: String, val field: String) : EventLogEvent(group, eventId)

/** An event with two values, stored under [field1] and [field2]. */
class EventId2<A, B>(group: EventLogGroup, eventId: String, val field1: String, val field2: String) :
    EventLogEvent(group, eventId)

/** An event whose data is filled in by the caller through a fresh [EventFields] object made by [fields]. */
class VarargEventId<T : EventFields>(group: EventLogGroup, eventId: String, val fields: () -> T) :
    EventLogEvent(group, eventId)

/** The data of one event, field name to value; a field set to null is left out. */
open class EventFields {
    val data: MutableMap<String, Any> = linkedMapOf()
    private val values = mutableMapOf<String, Any>()

    fun field(name: String, value: Any?) {
        if (value == null) {
            data.remove(name)
            values.remove(name)
        } else {
            data[name] = toDataValue(value)
            values[name] = value
        }
    }

    /** A property of a subclass stored in [data] under [name]. */
    protected fun <V> value(name: String): FieldValue<V> = FieldValue(name)

    class FieldValue<V>(private val name: String) {
        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: EventFields, property: kotlin.reflect.KProperty<*>): V = thisRef.values[name] as V

        operator fun setValue(thisRef: EventFields, property: kotlin.reflect.KProperty<*>, value: V) =
            thisRef.field(name, value)
    }

    companion object {
        /** Numbers, booleans and strings are kept as they are, enum constants by name, lists item by item, anything else as its text. */
        fun toDataValue(value: Any): Any = when (value) {
            is Number, is Boolean, is String -> value
            is Enum<*> -> value.name
            is Iterable<*> -> value.filterNotNull().map(::toDataValue)
            else -> value.toString()
        }
    }
}
