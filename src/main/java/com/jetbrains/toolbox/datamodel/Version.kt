/*
 * Wraps a version string, splits it into parts and orders versions through compareBuilds. For
 * example, "5.15.0-91-generic" gives the parts [5, 15, 0, 91, generic] and majorVersion() 5, while
 * "x.1" gives 0.
 */
package com.jetbrains.toolbox.datamodel

/**
 * A version or build number such as `2.1.3.18901` or `5.15.0-91-generic`, ordered part by part the way the
 * feed's builds are ordered ([compareBuilds]): numerically where both parts are numbers, as text otherwise.
 */
class Version(private val text: String) : Comparable<Version> {
  /** The parts between the dots and dashes. */
  val components: List<String> = text.split('.', '-')

  /** The first part as a number; 0 when it is not one. */
  fun majorVersion(): Int = components.first().toIntOrNull() ?: 0

  /**
   * Compares the raw texts, not components, so the whole ordering rule lives in compareBuilds.
   */
  override fun compareTo(other: Version): Int = compareBuilds(text, other.text)

  /**
   * Equality and the hash use the exact text, so "1.0" and "1.0.0" are separate keys in a set or
   * map.
   */
  override fun equals(other: Any?): Boolean = other is Version && other.text == text

  override fun hashCode(): Int = text.hashCode()

  override fun toString(): String = text

  companion object {
    /**
     * Its only part is "0", so majorVersion() is 0.
     */
    val ZERO = Version("0")
  }
}
