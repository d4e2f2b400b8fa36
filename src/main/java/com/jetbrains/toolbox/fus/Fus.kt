/*
 * Declares every usage-statistics event group and its events; each group id carries the toolbox.
 * prefix and version 1. Simple events take their field names as strings and their typed values in
 * the same order. Vararg events take a constructor reference, which creates a field object from
 * FusFieldDescriptions for the caller to fill in. Counters.groups and States.groups collect the
 * groups of each kind.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventId
import com.jetbrains.fus.reporting.schema.EventId1
import com.jetbrains.fus.reporting.schema.EventId2
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.fus.FusFieldDescriptions.Count
import com.jetbrains.toolbox.fus.FusFieldDescriptions.CpuPerformance
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ExtensionProject
import com.jetbrains.toolbox.fus.FusFieldDescriptions.IdeNotification
import com.jetbrains.toolbox.fus.FusFieldDescriptions.InstalledTool
import com.jetbrains.toolbox.fus.FusFieldDescriptions.MemoryPerformance
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionFromTo
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionRollback
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionStep
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionUninstall
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolSettings

/**
 * The usage-statistics events of the program. Counters are logged when something happens; states describe how
 * things are and are logged at most once a day.
 */
object Fus {
    /**
     * Gives group ids such as toolbox.account and toolbox.state.os.
     */
    private const val PREFIX = "toolbox."

    object Counters {
        object Account {
            val group = EventLogGroup(PREFIX + "account", 1)
            /**
             * The two values are logged under the field names account and method, in that order.
             */
            val login: EventId2<FusEnums.Account, FusEnums.LoginMethod> = group.event("login", "account", "method")
            val logout: EventId2<FusEnums.Account, FusEnums.LoginMethod> = group.event("logout", "account", "method")
        }

        object Extension {
            val group = EventLogGroup(PREFIX + "extension", 1)
            /**
             * The constructor reference supplies a fresh field object for each event that is
             * logged.
             */
            val navigate: VarargEventId<FusFieldDescriptions.Extension> = group.varargEvent("navigate", FusFieldDescriptions::Extension)
            val project: VarargEventId<ExtensionProject> = group.varargEvent("project", ::ExtensionProject)
        }

        object IdeIntegration {
            val group = EventLogGroup(PREFIX + "ide.integration", 1)
            val notification: VarargEventId<IdeNotification> = group.varargEvent("notification", ::IdeNotification)
        }

        object Performance {
            val group = EventLogGroup(PREFIX + "performance", 1)
            /**
             * Has no fields; the event itself is the data.
             */
            val heartbeat: EventId = group.event("heartbeat")
            /**
             * Carries a bucket from FusEnums.Uptime.of, not the raw duration.
             */
            val uptime: EventId1<FusEnums.Uptime> = group.event("uptime", "uptime")
            val windowActivated: EventId = group.event("window.activated")
            val windowDeactivated: EventId = group.event("window.deactivated")
            val cpu: VarargEventId<CpuPerformance> = group.varargEvent("cpu", ::CpuPerformance)
            val memory: VarargEventId<MemoryPerformance> = group.varargEvent("memory", ::MemoryPerformance)
        }

        object ToolAction {
            val group = EventLogGroup(PREFIX + "tool.action", 1)
            /**
             * This event and the three below it share ToolActionStep, so all four actions log
             * their stages with the same fields.
             */
            val install: VarargEventId<ToolActionStep> = group.varargEvent("install", ::ToolActionStep)
            val update: VarargEventId<ToolActionStep> = group.varargEvent("update", ::ToolActionStep)
            val reinstall: VarargEventId<ToolActionStep> = group.varargEvent("reinstall", ::ToolActionStep)
            val downgrade: VarargEventId<ToolActionStep> = group.varargEvent("downgrade", ::ToolActionStep)
            /**
             * Rollback and skipped updates log the product with its from and to builds; rollback
             * also logs a result.
             */
            val rollback: VarargEventId<ToolActionRollback> = group.varargEvent("rollback", ::ToolActionRollback)
            val skipUpdate: VarargEventId<ToolActionFromTo> = group.varargEvent("skip.update", ::ToolActionFromTo)
            val uninstall: VarargEventId<ToolActionUninstall> = group.varargEvent("uninstall", ::ToolActionUninstall)
        }

        /**
         * Being a getter, it builds a new list on each read. A group declared above appears here
         * only if it is named in this list.
         */
        val groups: List<EventLogGroup>
            get() = listOf(Account.group, Extension.group, IdeIntegration.group, Performance.group, ToolAction.group)
    }

    object States {
        object Common {
            val group = EventLogGroup(PREFIX + "state.common", 1)
            val installedTools: VarargEventId<InstalledTool> = group.varargEvent("installed.tool", ::InstalledTool)
            /** Tools installed by the program and tools found on the machine. */
            val toolCount: EventId2<Int, Int> = group.event("tool.count", "installed", "detected")
            /**
             * The local and remote project counts share the Count field object and its single
             * count field.
             */
            val localProjectCount: VarargEventId<Count> = group.varargEvent("local.project.count", ::Count)
            val remoteProjectCount: VarargEventId<Count> = group.varargEvent("remote.project.count", ::Count)
            /**
             * Two counts, logged under the names datalore and space.
             */
            val services: EventId2<Int, Int> = group.event("services", "datalore", "space")
        }

        object OS {
            val group = EventLogGroup(PREFIX + "state.os", 1)
            val name: EventId1<String> = group.event("name", "name")
            /**
             * flavor comes before version in the argument order.
             */
            val version: EventId2<String, String> = group.event("version", "flavor", "version")
            val architecture: EventId1<String> = group.event("architecture", "architecture")
            val keychain: EventId1<FusEnums.KeychainBackend> = group.event("keychain", "backend")
        }

        object Settings {
            val group = EventLogGroup(PREFIX + "state.settings", 1)
            /**
             * Each event pairs a ToolboxSettingsField with ENABLED or DISABLED.
             */
            val toolbox: EventId2<FusEnums.ToolboxSettingsField, FusEnums.State> = group.event("toolbox", "field", "state")
            val tools: VarargEventId<ToolSettings> = group.varargEvent("tools", ::ToolSettings)
            val theme: EventId1<Theme> = group.event("theme", "theme")
            val language: EventId1<String> = group.event("language", "language")
            val proxy: EventId1<ProxyType> = group.event("proxy", "type")
        }

        object UI {
            val group = EventLogGroup(PREFIX + "state.ui", 1)
            val tabs: EventId1<String> = group.event("tabs", "selected")
        }

        object User {
            val group = EventLogGroup(PREFIX + "state.user", 1)
            /**
             * Two booleans, jba first and then space.
             */
            val authenticated: EventId2<Boolean, Boolean> = group.event("authenticated", "jba", "space")
        }

        /**
         * As with Counters.groups, each read builds a new list.
         */
        val groups: List<EventLogGroup>
            get() = listOf(Common.group, OS.group, Settings.group, UI.group, User.group)
    }
}
