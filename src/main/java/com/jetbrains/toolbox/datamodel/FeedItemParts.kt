package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A licence agreement that the user accepts before a build is installed. */
@Serializable
data class LicenseAgreement(val required: Boolean = false, val fullHtml: String = "")

/**
 * How links activate an application: the [hosts] of the links it opens and the application
 * types that it takes the links of.
 */
@Serializable
data class Activation(val hosts: List<String>? = null, val dominates: List<String>? = null)

/** What happened to a build in the history of a channel. */
@Serializable
enum class HistoryAction { Install, Update, Downgrade, Rollback }
