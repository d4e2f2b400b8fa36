package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** The feed's feedback form for an application, opened when its last install is removed. */
@Serializable
data class UninstallFeedback(
    val url: String = "",
)
