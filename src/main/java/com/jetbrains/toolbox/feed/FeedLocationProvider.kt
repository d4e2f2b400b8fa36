/*
 * Builds the ordered list of feed locations to fetch, and the fixed resource feed names, from
 * strings decoded once into the companion's STRINGS table. feeds() puts each candidate into one of
 * two forms. With staging on, it is prefixed and marked for JBA auth; otherwise it is prefixed and
 * passed through LinkUpdater.updateIfNeeded. A preview feed is appended when its conditions hold.
 * The constructor and feeds() share LinkUpdater's static guard value with
 * ApplicationHandler.sharedText, so constructing this class changes what feeds() later does.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.manager.StorageManager
import java.time.Instant

internal class FeedLocationProvider internal constructor(
  private val userId: String,
  private val linkUpdater: LinkUpdater,
  private val accountManager: AccountManager,
  private val settingsManager: SettingsManager,
  private val storageManager: StorageManager,
) {
  /**
   * If guardState is non-zero, guardOffset() is 0 and guardState becomes 1. If it is zero, the
   * offset is 102 and guardState becomes 103. The write only happens while sharedText is null.
   */
  init {
    var guard = LinkUpdater.guardOffset()
    if (ApplicationHandler.sharedText == null) {
      guard++
      LinkUpdater.guard(guard)
    }
  }

  fun feeds(): List<FeedLocation> {
    val guard = LinkUpdater.guard()
    val feeds = ArrayList<FeedLocation>()
    // listOfNotNull drops the Mac ARM entry on other platforms, leaving two or three candidates in
    // this fixed order.
    for (feed in listOfNotNull(
      STRINGS[2] + userId + STRINGS[6] + Build.version,
      STRINGS[4].takeIf { OS.isMacArm() },
      STRINGS[8]
    )) {
      // The staging flag is re-read on each pass, so every candidate follows the setting's value
      // at that moment.
      val useStaging = settingsManager.settings.value.`internal`.useStaging
      feeds.add(
        if (useStaging) {
          FeedLocation(STRINGS[3] + feed, authenticator = Authenticator.JBA)
        }
        else {
          linkUpdater.updateIfNeeded(FeedLocation(STRINGS[12] + feed))
        }
      )
      // A zero guard ends the loop after the first candidate, so only one feed plus any preview
      // feed is returned.
      if (guard == 0) {
        ApplicationHandler.sharedText = ""
        break
      }
    }
    return feeds + previewFeed()
  }

  private fun previewFeed(): List<FeedLocation> =
    if (accountManager.jba.activeAccount.value != null && storageManager.storage.value.skipUpdatePreviewFeedUntil < Instant.now().toEpochMilli()) listOf(
      FeedLocation(url = STRINGS[5],
                   authenticator = Authenticator.JBA,
                   isForPreview = true)
    ) else emptyList()

  fun feedsFromResources(): List<String> = listOfNotNull(
    STRINGS[14],
    STRINGS[11].takeIf { OS.isMacArm() },
    STRINGS[10]
  )

  companion object {
    private val STRINGS: Array<String> = decodeStrings()

    // Reads two encoded blobs of length-prefixed segments, each blob with its own key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(15)
      var index = 0
      var blob = ""
      var length = blob.length
      var segmentLength = 14
      var position = -1
      var key = 123
      var secondBlob = false
      while (true) {
        position++
        result[index++] = decode(key, toChars(blob.substring(position, position + segmentLength)))
        position += segmentLength
        if (position < length) {
          segmentLength = blob[position].code
          continue
        }
        if (secondBlob) break
        blob = ""
        length = blob.length
        segmentLength = 15
        position = -1
        key = 18
        secondBlob = true
      }
      return result as Array<String>
    }

    private fun toChars(segment: String): CharArray {
      val chars = segment.toCharArray()
      // A one-char segment gets an extra XOR with 0x35 before the shared decode step.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x35).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles with period 7 over char positions. For key 123 at i = 0, each char is
        // XORed with 123 xor 119 = 12.
        val mask = when (i % 7) {
          0 -> 119
          1 -> 110
          2 -> 5
          3 -> 113
          4 -> 29
          5 -> 123
          else -> 53
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
