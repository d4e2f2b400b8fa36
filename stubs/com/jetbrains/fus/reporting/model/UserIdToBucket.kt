// Stand-in for the maker's usage-statistics reporting library (not available here): the bucket of a device.
package com.jetbrains.fus.reporting.model

/** Number of buckets the devices are spread over. */
private const val BUCKETS = 256

/** The bucket (0 until 256) that the device with [userId] always falls into; events carry it. */
fun userIdToBucket(userId: String): Int = Math.floorMod(userId.hashCode(), BUCKETS)
