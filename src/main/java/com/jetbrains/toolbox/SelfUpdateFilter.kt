package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality
import kotlinx.serialization.Serializable

/**
 * The qualities (release, EAP, ...) that updates of this program can be picked from, lowest order first.
 */
@Serializable
data class SelfUpdateFilter(val qualities: List<ApplicationQuality> = emptyList())
