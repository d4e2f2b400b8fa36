/*
 * Tells an IDE that a newer build of itself exists, then records a usage-statistics event and asks
 * the application manager to update that application, but only if the IDE's server reports
 * success. doSendNotificationAndWait posts the remote build and version to the IDE's server. A
 * null response ends quietly, and an unexpected status is only logged. Endpoint, status and log
 * texts come from string tables that the companion object and two private objects fill on
 * initialization through unpackStrings and decodeString.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Notifies the IDE when its own new version is available
 */
internal class IdeUpdateAvailableNotification(val applicationManager: ApplicationManager,
                                             localApp: LocalFeedItem,
                                             val update: InstallItem,
                                             val statisticsManager: StatisticsManager) : IdeNotification(localApp) {
  companion object {
    private val strings: Array<String> = arrayOfNulls<String>(14).also {
      // The first call fills slots from 0 and returns the next free index, so the second call
      // appends its strings right after.
      val next = unpackStrings(it, 0, "", 4, 56, intArrayOf(63, 8, 15, 127, 119, 84, 122))
      unpackStrings(it, next, "", 8, 84, intArrayOf(63, 8, 15, 127, 119, 84, 122))
    } as Array<String>
  }

  /**
   * Equal only when the base class agrees and both target the same remote item; reusing the base
   * hash keeps equal objects hashing alike.
   */
  override fun equals(other: Any?) = super.equals(other) && (other as? IdeUpdateAvailableNotification)?.update?.remoteItem == update.remoteItem

  override fun hashCode() = super.hashCode()


  override suspend fun doSendNotificationAndWait() {

    val localApp = local
    val remote = update.remoteItem
    val endpoint = strings[6]

    val response = postNotificationToIntelliJServer(localApp, endpoint, IntelliJApiUpdateNotification(remote.build, remote.version))
    // With no response there is nothing to check, so the method returns without logging or
    // updating.
    if (response == null) {
      return
    }

    // Only an exact match with the expected status counts as success; any other status is logged
    // and stops before the update.
    val success = response.status == strings[12]
    if (success.not()) {
      val type = localApp.applicationType
      val id = localApp.channelId
      Logger.info(strings[11] + type + " " + id + strings[7])
      return
    }

    // Statistics and the update run in a coroutine on the application manager, so this method
    // returns without waiting for them.
    applicationManager.launch {
      val type = local.applicationType
      val id = local.channelId

      // report the notification to usage statistics
      statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
        it.action = Send21Strings.strings[0]
        it.tool = type
        it.from = local.build
        it.to = remote.build
      }

      Logger.info(Send2Strings.strings[0] + type + " " + id + Send2Strings.strings[1])

      applicationManager.updateApplication(type, id)
    }
  }

  override fun toString() = strings[3] + local.channelId + strings[2] + local.feedItem.name + strings[4] + local.feedItem.build + strings[0] + local.feedItem.presentableFullNameAndVersionAndBuild + strings[10] + update.remoteItem.build
}

private object Send2Strings {
  val strings: Array<String> = arrayOfNulls<String>(3).also {
    unpackStrings(it, 0, "", 19, 53, intArrayOf(87, 10, 9, 52, 14, 123, 67))
  } as Array<String>
}

private object Send21Strings {
  val strings: Array<String> = arrayOfNulls<String>(2).also {
    unpackStrings(it, 0, "", 6, 97, intArrayOf(69, 112, 60, 99, 101, 7, 11))
  } as Array<String>
}

/**
 * Fills [target] from [start] with the strings packed in [packed] and returns the next free index.
 * The first piece is [firstLength] chars long; every following piece is preceded by a char holding its length.
 */
private fun unpackStrings(target: Array<String?>, start: Int, packed: String, firstLength: Int, seed: Int, keys: IntArray): Int {
  var index = start
  var length = firstLength
  var pos = -1
  while (true) {
    // pos starts at -1 so the first step lands on 0; later steps skip the length char. With
    // firstLength 4, piece one is chars 0 to 3, char 4 holds the next length, and the next piece
    // starts at 5.
    pos++
    target[index++] = decodeString(seed, keys, packed.substring(pos, pos + length))
    pos += length
    if (pos >= packed.length) {
      return index
    }
    length = packed[pos].code
  }
}

private fun decodeString(seed: Int, keys: IntArray, piece: String): String {
  val chars = piece.toCharArray()
  // single-char pieces get an extra pass with the last key
  if (chars.size < 2) {
    // A one-char piece is XORed with keys[6] here and then XORed again in the loop below.
    chars[0] = (chars[0].code xor keys[6]).toChar()
  }
  for (j in chars.indices) {
    // Each char is XORed with seed xor keys[j % 7], so the keys repeat every seven chars, and
    // interning lets equal results share one instance.
    chars[j] = (chars[j].code xor (seed xor keys[j % 7])).toChar()
  }
  return String(chars).intern()
}
