/*
 * Decides whether a remote feed item fits a channel's application type, quality ceiling and
 * optional major version, and converts that choice to and from the channel settings' filter. A
 * filter is built from settings or from a feed item. It is then changed through updateQuality,
 * toggleVersionFilter and skipUpdate, and written back with updateFilterSettingsJSON. accept
 * checks type, quality, version and expiry in that order and declines on the first mismatch; only
 * an item that passes all four can be reported as skipped.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UpdateFilter
import java.time.Instant

/**
 * Filter local applications by the application type, quality and versions
 */
class LocalApplicationsFilter(
  var myApplicationType: String,
  var myQualityLevel: ApplicationQuality?,
  private var myVersionLevel: ApplicationMajorVersion? = null,
  skippedUpdates: List<String>
) {
  /**
   * The list is copied so that later skipUpdate calls never change the list the caller passed in.
   */
  private val mySkippedUpdates: MutableList<String> = skippedUpdates.toMutableList()

  /**
   * A null quality is written as ApplicationQuality.default, and the skip list is copied so the
   * result does not share this filter's mutable list.
   */
  fun toFilterInSettings(): UpdateFilter {
    return UpdateFilter(
      myApplicationType,
      quality = myQualityLevel ?: ApplicationQuality.default,
      version = myVersionLevel,
      skipped = mySkippedUpdates.toMutableList()
    )
  }

  /**
   * Returns the given settings with only the filter replaced by this filter's current state.
   */
  fun updateFilterSettingsJSON(data: ChannelSettings): ChannelSettings {
    return data.copy(filter = toFilterInSettings())
  }

  /**
   * The skip list is duplicated, so each of the two filters can skip builds without affecting the
   * other.
   */
  constructor(other: LocalApplicationsFilter) : this(
    myApplicationType = other.myApplicationType,
    myQualityLevel = other.myQualityLevel,
    myVersionLevel = other.myVersionLevel,
    skippedUpdates = other.mySkippedUpdates.toMutableList()
  )

  fun accept(item: RemoteFeedItem): AcceptionLevels {
    // An item also matches when its supersededTypes contain this filter's type, so a filter for
    // type X accepts an item of type Y that supersedes X.
    if ((myApplicationType != item.applicationType) && (!item.supersededTypes.contains(myApplicationType))) {
      return AcceptionLevels.DECLINED
    }

    val itemQuality = item.quality
    // The quality level is a ceiling, for example a filter of order 1 accepts items of order 0 or
    // 1 and declines order 2; a null level accepts any quality.
    if (myQualityLevel != null && myQualityLevel!!.order < itemQuality.order) {
      return AcceptionLevels.DECLINED
    }

    // When a version is set, the major version must match it exactly.
    if (myVersionLevel != null && myVersionLevel!!.order != item.majorVersion.order) {
      return AcceptionLevels.DECLINED
    }

    // An item with no expiration date never expires.
    item.expirationDate?.let {
      if (it < Instant.now()) {
        return AcceptionLevels.DECLINED
      }
    }

    // The skip list is checked last, so SKIPPED is returned only for items that would otherwise be
    // accepted.
    if (mySkippedUpdates.contains(item.build)) {
      return AcceptionLevels.SKIPPED
    }

    return AcceptionLevels.ACCEPTED
  }

  fun quality(): ApplicationQuality? {
    return myQualityLevel
  }

  fun majorVersion(): ApplicationMajorVersion? {
    return myVersionLevel
  }


  fun updateQuality(quality: ApplicationQuality) {
    myQualityLevel = quality
  }

  /**
   * If any version is already set, even one different from the argument, the version is cleared
   * and the argument is ignored.
   */
  fun toggleVersionFilter(version: ApplicationMajorVersion) {
    if (myVersionLevel == null) {
      myVersionLevel = version
      return
    }

    myVersionLevel = null
  }

  fun skipUpdate(build: String) {
    mySkippedUpdates.add(build)
  }

  companion object {
    fun fromFeedItem(item: RemoteFeedItem): LocalApplicationsFilter {
      // The item's own quality becomes the ceiling, with no version limit and no skipped builds.
      return LocalApplicationsFilter(item.applicationType, item.quality, null, emptyList())
    }

    fun fromFeedItem(item: LocalFeedItem): LocalApplicationsFilter {
      return LocalApplicationsFilter.fromFeedItem(item.feedItem)
    }

    fun fromSettingsJSON(json: ChannelSettings?): LocalApplicationsFilter {
      // The settings must exist and carry a non-empty applicationId; otherwise error throws
      // IllegalStateException.
      return if ((json != null) && (!json.filter.applicationId.isNullOrEmpty())) {
        LocalApplicationsFilter(
          myApplicationType = json.filter.applicationId ?: "", myQualityLevel = json.filter.quality,
          myVersionLevel = json.filter.version,
          skippedUpdates = json.filter.skipped)
      } else {
        error(messages[0])
      }
    }

    private val messages = arrayOf(
      /* 0 */ decode(58, toXorChars("(\b.S?&\t\u0003?\u0004\u0006,9\r\u001dR\u0004\u001c'9\u001c\u0015)\r\u000f-S\t\u000f,9\u0016\u0016,\t\t$"))
    )
    /**
     * A one-character string first gets its only character XORed with 82.
     */
    private fun toXorChars(s: String): CharArray = s.toCharArray().apply { if (size < 2) this[0] = this[0].code.xor(82).toChar() }
    /**
     * Each character is XORed with i XOR a key picked by its index mod 7, and the result is
     * interned.
     */
    private fun decode(i: Int, cs: CharArray): String = String(cs.apply { for (j in cs.indices) this[j] = this[j].code.xor(i.xor(when (j % 7) { 0 -> 45; 1 -> 89; 2 -> 37; 3 -> 113; 4 -> 65; 5 -> 54; else -> 82 })).toChar() }).intern()
  }
}
