/*
 * A build's quality level, ordered by order, with lower values being more stable.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Quality level of a build (release, EAP, ...). A lower [order] is a more stable build.
 */
@Serializable
data class ApplicationQuality(val name: String, val order: Int) {
  /**
   * The comparison is strict: equal orders are not better, so release is not better than release.
   */
  fun isBetterThan(other: ApplicationQuality): Boolean = order < other.order

  companion object {
    val default = ApplicationQuality(name = "release", order = 0)
  }
}
