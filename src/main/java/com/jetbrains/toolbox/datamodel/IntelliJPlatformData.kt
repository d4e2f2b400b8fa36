/*
 * Holds the IntelliJ-platform data of a feed build and the small types used to talk to and about
 * installed IDEs. IntelliJPlatformData turns its path strings into files on request, treating a
 * missing path and an empty one alike as none. The authenticated plugin repository info carries
 * what the proxy needs and what it changes in .vmoptions. The update notification and its response
 * are the messages exchanged with a running IDE.
 */
package com.jetbrains.toolbox.datamodel

import java.io.File
import kotlinx.serialization.Serializable

/** What the feed tells about an IDE of the IntelliJ platform. */
@Serializable
data class IntelliJPlatformData(
    /** The IDE's default .vmoptions text. */
    val vmOptionsContent: String = "",
    /** Prefixes of options that this build no longer accepts; they are taken out of the user's .vmoptions. */
    val incompatibleOptions: List<String> = emptyList(),
    /** Path of the user's own .vmoptions file, with environment variables; empty when there is none. */
    val userVmOptionsFile: String = "",
    val startupWMClass: String? = null,
    val shellScriptName: String? = null,
    /** Default folders of the IDE (config, system, plugins, ...), by the system property that moves them. */
    val defaultDirectories: Map<String, String> = emptyMap(),
    /** Default plugins folder of the IDE. */
    val pluginsDirectory: String? = null,
    val toolboxAuthenticatedPluginsUrl: IntelliJAuthenticatedPluginsRepoInfo? = null,
) {
    /**
     * Null both when no path is given and when the path is empty, so callers need not tell the two
     * apart.
     */
    val defaultPluginsDirectory: File?
        get() = pluginsDirectory?.takeIf { it.isNotEmpty() }?.let { File(it) }

    /**
     * A property that is absent from defaultDirectories, or mapped to an empty path, gives null.
     */
    fun getDefaultDirectory(systemPropertyName: String): File? =
        defaultDirectories[systemPropertyName]?.takeIf { it.isNotEmpty() }?.let { File(it) }
}

/**
 * A plugin repository that needs the user's credentials: the IDE is pointed at a local proxy that
 * adds them (IntelliJPluginsProxy).
 */
@Serializable
data class IntelliJAuthenticatedPluginsRepoInfo(
    val baseUrl: String,
    val pluginsXmlRelativePath: String = "",
    val auth: Authenticator? = null,
    /** Options to add to the IDE's .vmoptions; the proxy's address replaces the placeholder in them. */
    val vmOptionsToAdd: List<String> = emptyList(),
    val vmOptionsPrefixesToRemove: List<String> = emptyList(),
)

/** Sent to a running IDE when a newer build of it can be installed. */
@Serializable
data class IntelliJApiUpdateNotification(
    val build: String,
    val version: String,
)

/**
 * A response that omits status decodes with an empty status.
 */
@Serializable
data class IntelliJApiUpdateNotificationResponse(
    val status: String = "",
)

/** Where an IDE keeps its configuration, to find the projects it opened. */
data class IntelliJConfiguration(
    /** Name pattern (ending in *) of the config folders, relative to the home folder (the user's config location on macOS). */
    val directory: String,
    val recentProjectsFilename: String,
)
