/*
 * Defines a provider that exposes its current projects as a state flow and can be told to search
 * again.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/** Finds projects of one kind (the IDEs' recent projects, Space repositories, Visual Studio solutions). */
interface ProjectSource {
    val projects: StateFlow<List<Project>>

    /** Looks for the projects again now. */
    fun forcedSearch()
}
