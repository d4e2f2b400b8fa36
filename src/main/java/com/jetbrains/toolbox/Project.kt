/*
 * Holds one found project with its open items and version-control entries, both kept in private
 * lists that are handed out only as copies. merge folds in a copy of the same project from another
 * source. deepCopy copies the lists, but the items in them stay shared. sortOpenItems orders the
 * open items after they have been added.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.time.Instant

/**
 * A project found by a ProjectSource, with the tools that can open it. Several sources may find
 * the same project: their copies are merged (ProjectsHelper.mergeProjects).
 */
class Project(
    val name: String,
    /** Path as shown to the user. */
    val path: String,
    val fullPath: String,
    val lastModified: Instant,
    val type: ProjectType,
) {
    var favorite: Boolean = false

    /** The tool that opens the project by default; empty for none. */
    var defaultOpenItemKey: ApplicationIdAndChannel = ApplicationIdAndChannel("", "")

    private val myOpenItems = mutableListOf<OpenItem>()
    private val myVcsInfo = mutableListOf<VcsInfo>()

    /**
     * Returns a snapshot, so callers cannot change the project's list, and later additions do not
     * show in a snapshot taken earlier.
     */
    val vcsInfo: List<VcsInfo>
        get() = myVcsInfo.toList()

    fun openItems(): List<OpenItem> = myOpenItems.toList()

    fun appendOpenItem(item: OpenItem) {
        myOpenItems.add(item)
    }

    fun addVcsItem(vcs: VcsInfo) {
        // Entries that are equal by equals are stored once, so a repository reported by several
        // sources is kept only once.
        if (vcs !in myVcsInfo) myVcsInfo.add(vcs)
    }

    /** Installed tools first, each group in the order the items were added. */
    fun sortOpenItems() {
        // sortByDescending is stable, so installed items (true) come before the others and each
        // group keeps its insertion order.
        myOpenItems.sortByDescending { it.installed }
    }

    fun deepCopy(): Project = Project(name, path, fullPath, lastModified, type).also { copy ->
        copy.favorite = favorite
        copy.defaultOpenItemKey = defaultOpenItemKey
        copy.myOpenItems.addAll(myOpenItems)
        copy.myVcsInfo.addAll(myVcsInfo)
    }

    /** Takes in the open items and repositories of [other], a copy of this project from another source. */
    fun merge(other: Project) {
        other.myOpenItems.forEach { item ->
            if (myOpenItems.none { it.applicationType == item.applicationType && it.channelId == item.channelId && it.build == item.build }) {
                myOpenItems.add(item)
            }
        }
        other.myVcsInfo.forEach { addVcsItem(it) }
        // The project stays a favorite if either copy is one.
        favorite = favorite || other.favorite
        // The default tool is taken from the other copy only when this one has none.
        if (defaultOpenItemKey.isEmpty()) defaultOpenItemKey = other.defaultOpenItemKey
    }

    override fun toString(): String = "$name ($fullPath, $type)"

    companion object {
        /** Most recently modified first. */
        fun compareByTime(o1: Project, o2: Project): Int = o2.lastModified.compareTo(o1.lastModified)
    }
}

/** Why a ProjectSource looks for projects again. */
enum class ProjectsUpdateReason { LOCAL_ENTRIES_CHANGED, FORCED_UPDATE }
