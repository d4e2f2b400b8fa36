/*
 * Holds the data classes and enums that the user's settings file is decoded into, one per section.
 * Each section is an immutable value (ProxySettings.enabled aside), so a change is made by copying
 * a section and writing it back. Nested sections such as UpdateSettings.filter or
 * ProxySettings.auth fall back to their own defaults the same way the outer ones do.
 */
package com.jetbrains.toolbox.datamodel

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable

// The sections of the user's settings file (see SelfSettings). Every field has a default, so a
// missing or partly broken section still decodes to a usable value.

/** Languages that the program has message bundles for. */
@Serializable
enum class Language(private val tag: String) {
    /**
     * With kotlinx.serialization an enum is written by its constant name, such as
     * "PortugueseBrazil", not by its tag, so renaming a constant stops older settings files from
     * decoding it.
     */
    English("en"),
    German("de"),
    French("fr"),
    Japanese("ja"),
    Korean("ko"),
    PortugueseBrazil("pt-BR"),
    ChineseSimplified("zh-CN");

    /**
     * Built from the tag on each read, so PortugueseBrazil gives the locale for language "pt" and
     * region "BR".
     */
    val locale: Locale
        get() = Locale.forLanguageTag(tag)
}

/**
 * System is the default in UISettings.
 */
@Serializable
enum class Theme { System, Light, Dark }

@Serializable
data class UISettings(
    val language: Language = Language.English,
    val theme: Theme = Theme.System,
    /** Global hotkey that shows the window; empty for none. */
    val hotkey: String = "",
)

/** Updates of the program itself. */
@Serializable
data class UpdateSettings(
    val installAutomatically: Boolean = true,
    val autoUpdate: Boolean = true,
    val filter: UpdateFilter = UpdateFilter(),
)

/**
 * Both fields default to empty strings, so a section that names only one of them still decodes.
 */
@Serializable
data class KeystoreSettings(
    val location: String = "",
    val password: String = "",
)

/**
 * A null keystore means the section is absent from the file, which is different from a present
 * keystore with empty fields.
 */
@Serializable
data class NetworkSettings(
    val keystore: KeystoreSettings? = null,
)

/**
 * Kept as the proxy kind even while ProxySettings.enabled is false, since the two are separate
 * fields.
 */
@Serializable
enum class ProxyType { DISABLED, SYSTEM, AUTOMATIC, HTTP, SOCKS }

/** The proxy password is kept in the keychain, not here (SettingsManager.proxyPassword). */
@Serializable
data class ProxyAuthSettings(
    val username: String = "",
)

/**
 * The defaults describe no proxy at all: DISABLED, an empty host and port 0.
 */
@Serializable
data class ProxySettings(
    val type: ProxyType = ProxyType.DISABLED,
    var enabled: Boolean = false,
    val host: String = "",
    /** Address of the proxy auto-configuration file, for [ProxyType.AUTOMATIC]. */
    val configurationUrl: String = "",
    val port: Int = 0,
    val auth: ProxyAuthSettings = ProxyAuthSettings(),
)

/**
 * The default statistics period is TimeUnit.HOURS.toMillis(1), which is 3,600,000 milliseconds.
 */
@Serializable
data class InternalSettings(
    val useStaging: Boolean = false,
    /** Milliseconds between two sendings of usage statistics. */
    val statisticsPeriod: Long = TimeUnit.HOURS.toMillis(1),
    /** Null: not set by the user, notifications stay on. */
    val intelliJNotifications: Boolean? = null,
    val graphicsApi: GraphicsApi = GraphicsApi.Default,
    /** Base url of the JetBrains Account OAuth server to use instead of the published one; null for the published one. */
    val accountServerUrl: String? = null,
)

@Serializable
data class StatisticsSettings(
    val enabled: Boolean = false,
)

/**
 * Both flags default to true, so automatic updates and the dock restart stay on until the user
 * turns them off.
 */
@Serializable
data class ToolsSettings(
    val updateAllAutomatically: Boolean = true,
    val restartDockWhenUpdated: Boolean = true,
)

@Serializable
data class ShellScriptsSettings(
    val enabled: Boolean = true,
    /** Folder for the shell scripts; null or empty for the default one. */
    val location: String? = null,
)

/** Orders of the tools in the lists, each entry naming a tool by its type and channel. */
@Serializable
data class OrderingSettings(
    val local: List<ApplicationIdAndChannel> = emptyList(),
    val manual: List<ApplicationIdAndChannel> = emptyList(),
    val installed: List<ApplicationIdAndChannel> = emptyList(),
    val available: List<ApplicationIdAndChannel> = emptyList(),
)

/** What is kept for one project, by its path. */
@Serializable
data class ProjectSettings(
    val defaultOpenItem: ApplicationIdAndChannel? = null,
    /** ISO-8601 instant at which the user hid the project; null while it is shown. */
    val hiddenAt: String? = null,
    val favorite: Boolean = false,
)

/**
 * Null while no account is marked as active.
 */
@Serializable
data class JetBrainsAccountSettings(
    val activeAccountId: String? = null,
)
