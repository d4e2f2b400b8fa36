/*
 * A product's major version, ordered only by its order number.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Major version of a product, for instance the year and release of the year; a higher [order] is newer.
 */
@Serializable
data class ApplicationMajorVersion(val name: String, val order: Int) : Comparable<ApplicationMajorVersion> {
  /**
   * The name is ignored here, so two versions with equal order compare as 0 even though data-class
   * equals tells them apart.
   */
  override fun compareTo(other: ApplicationMajorVersion): Int = order.compareTo(other.order)

  companion object {
    /** Above every real major version. */
    val MAX = ApplicationMajorVersion(name = "", order = Int.MAX_VALUE)
  }
}
