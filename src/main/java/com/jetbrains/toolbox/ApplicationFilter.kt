/*
 * Each filter answers for one application type. ApplicationFilters joins them, so a type must pass
 * them all, and an empty array accepts every type.
 */
package com.jetbrains.toolbox

/**
 * Decides whether applications of a type appear in the application list.
 */
abstract class ApplicationFilter {
    abstract fun accept(applicationType: String): Boolean
}

/**
 * All filters together: a type appears when every filter accepts it.
 */
class ApplicationFilters(private val filters: Array<ApplicationFilter>) {
    fun accept(applicationType: String): Boolean = filters.all { it.accept(applicationType) }
}
