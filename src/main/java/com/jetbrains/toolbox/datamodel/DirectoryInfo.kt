/*
 * Holds the results of measuring a directory tree.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant

/**
 * Size of a directory tree, with either the number of its files and the usable space of its
 * volume, or the latest modification and access times found in it.
 */
class DirectoryInfo(
  val size: Long,
  val files: Int = 0,
  val usableSpace: Long = 0L,
  val lastModified: Instant? = null,
  val lastAccessed: Instant? = null,
) {
  /**
   * The timestamp form sets files and usableSpace to 0, so a 0 there does not mean an empty
   * volume.
   */
  constructor(size: Long, lastModified: Instant, lastAccessed: Instant) : this(size, 0, 0L, lastModified, lastAccessed)
}
