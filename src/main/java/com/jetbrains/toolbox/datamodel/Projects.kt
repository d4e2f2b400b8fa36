/*
 * Small value types for the project list: which tool build can open a project, what a tool lists
 * itself, and where a project's repository is hosted.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.Project

enum class ProjectType { Local, Space }

/** A tool build that can open a project. */
data class OpenItem(
    val applicationType: String,
    val channelId: String,
    val build: String,
    val title: String,
    /** Installed by this program, not only detected on disk. */
    val installed: Boolean,
) {
    companion object {
        /**
         * An empty customName falls back to the feed's presentable name; a non-empty one is used
         * as is.
         */
        fun fromFeedItem(item: LocalFeedItem, customName: String): OpenItem = OpenItem(
            applicationType = item.applicationType,
            channelId = item.channelId,
            build = item.build,
            title = customName.ifEmpty { item.feedItem.presentableFullName },
            installed = item.isInstalled,
        )
    }
}

/** An entry of a tool's own list of items to open. */
sealed interface ToolOpenItem {
    /** One installed build of the tool, by its install directory. */
    data class FeedItem(val path: String) : ToolOpenItem
}

/** The remote repository of a project, and where it is hosted when that is known. */
data class VcsInfo(
    val url: String,
    val repoProvider: RepoProvider? = null,
) {
    /**
     * An empty url marks the absence of a repository.
     */
    companion object {
        /** No repository found. */
        val NO_VCS = VcsInfo("")
    }
}

enum class RepoType { Space }

/**
 * Ties a repository type to the domain of its server.
 */
data class RepoProvider(
    val type: RepoType,
    /** Domain of the hosting server. */
    val domain: String,
)

/** A project in the application manager's model. */
data class ApplicationManagerModelProjectEntry(
    val project: Project,
)
