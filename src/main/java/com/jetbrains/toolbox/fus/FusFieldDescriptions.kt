/*
 * Defines the field objects behind the vararg events in Fus. Each property is delegated with
 * value(name), which ties it to the name it is logged under, so the Kotlin name may differ from
 * the logged one. A caller creates one object per event, sets the properties it knows and leaves
 * the rest null. InstalledTool.quality is the only plain property, and its setter writes the field
 * itself.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.toolbox.datamodel.ApplicationQuality

/** The data fields of the usage-statistics events that callers fill in one by one (see [Fus]). */
object FusFieldDescriptions {
    /** An IDE reached through a link that names a host tool. */
    class Extension : EventFields() {
        var host: String? by value("host")
        var successful: Boolean? by value("successful")
    }

    /** A project opened through a link. */
    class ExtensionProject : EventFields() {
        var host: String? by value("host")
        var protocol: String? by value("protocol")
        var action: String? by value("action")
        var successful: Boolean? by value("successful")
    }

    class CpuPerformance : EventFields() {
        /**
         * Logged under average_usage.
         */
        var averageUsage: Float? by value("average_usage")
        /** Processor time of the program, in seconds. */
        var cpuTime: Float? by value("cpu_time")
    }

    class MemoryPerformance : EventFields() {
        /**
         * The memory figures are strings, not numbers, so callers format them before setting them.
         */
        var averageHeap: String? by value("average_heap")
        var averageNonHeap: String? by value("average_non_heap")
        var maxHeap: String? by value("max_heap")
        var maxNonHeap: String? by value("max_non_heap")
    }

    /** A tool action that moves a tool from one build to another. */
    open class ToolActionFromTo : EventFields() {
        /**
         * Subclasses inherit product, from and to, and add their own fields.
         */
        var product: String? by value("product")
        var from: String? by value("from")
        var to: String? by value("to")
    }

    class ToolActionRollback : ToolActionFromTo() {
        /**
         * Logged as result, whereas ToolActionStep sends its result to error_type.
         */
        var result: String? by value("result")
    }

    /** One stage of an install, update, reinstall or downgrade, all stages of one action sharing [sessionId]. */
    class ToolActionStep : ToolActionFromTo() {
        var sessionId: Int? by value("session_id")
        var stage: String? by value("stage")
        var build: String? by value("build")
        var updateAll: Boolean? by value("update_all")
        var autoUpdate: Boolean? by value("auto_update")
        /** The kind of error the stage ended with; not set when it succeeded. */
        var result: String? by value("error_type")
        var patch: String? by value("patch")
    }

    class ToolActionUninstall : EventFields() {
        var product: String? by value("product")
        var build: String? by value("build")
        var result: String? by value("result")
        /**
         * Logged as manually_installed, next to the uninstall result.
         */
        var manuallyInstalled: Boolean? by value("manually_installed")
    }

    class IdeNotification : EventFields() {
        var action: String? by value("action")
        var tool: String? by value("tool")
        var from: String? by value("from")
        var to: String? by value("to")
    }

    class Count : EventFields() {
        /**
         * Shared by the local and remote project count events in Fus.
         */
        var count: Int? by value("count")
    }

    class ToolSettings : EventFields() {
        var field: FusEnums.ToolSettingsField? by value("field")
        var state: FusEnums.State? by value("state")
        /**
         * amount is logged together with a ToolSettingsField and its State.
         */
        var amount: Int? by value("amount")
    }

    class InstalledTool : EventFields() {
        var toolId: String? by value("tool_id")
        var channel: String? by value("channel")
        /** Logged by its name. */
        var quality: ApplicationQuality? = null
            set(quality) {
                // Keeps the enum for reads, while the next line writes the logged field, so the
                // two stay in step on every set.
                field = quality
                // A null quality passes null for the field instead of a name.
                this.field("quality", quality?.name)
            }
        var updateChannel: String? by value("update_channel")
        var customSettings: String? by value("custom_settings")
        var renameUsages: String? by value("rename_usages")
    }

    class Tool : EventFields() {
        var product: String? by value("product")
        var build: String? by value("build")
        var stayOn: String? by value("stay_on")
        var stayOnEnabled: Boolean? by value("stay_on_enabled")
        var autoupdateEnabled: Boolean? by value("autoupdate_enabled")
        var customDirectory: String? by value("custom_directory")
        var customName: String? by value("custom_name")
        var manuallyInstalled: Boolean? by value("manually_installed")
        var quality: String? by value("quality")
        /**
         * heap_size is logged as a string.
         */
        var heapSize: String? by value("heap_size")
    }

    class Projects : EventFields() {
        /**
         * all and space are logged as two counts of one event.
         */
        var all: Int? by value("all")
        var space: Int? by value("space")
    }
}
