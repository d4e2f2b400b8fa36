/*
 * Walks a three-level tree under home, the strings[25] subdirectory then application type, channel
 * and version directories, and turns each version directory holding a readable feed item file into
 * a LocalFeedItem. Channels are obtained from the supplied LocalChannelProvider per channel
 * directory. start scans everything, while refreshItem reloads a single build directory through
 * the same loadFeedItem checks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx

import java.io.File

import org.tinylog.kotlin.Logger

class LocalApplicationsFeedLoader(private val home: File) {
  fun start(locals: LocalChannelProvider): List<LocalFeedItem> {
    val handlers = ApplicationManagerImpl.applicationHandlers()
    val file = home / strings[25]
    // listFiles returns null when the path is not a directory or cannot be read; an empty array
    // then makes the loops a no-op.
    val apps = file.listFiles() ?: emptyArray()
    val result = ArrayList<LocalFeedItem>()
    Logger.debug("${strings[0]}$file ${apps.joinToString()}")
    for (ideType in apps) {
      if (!ideType.isDirectory) {
        continue
      }

      val channels = ideType.listFiles() ?: emptyArray()
      Logger.debug("${strings[9]}$ideType")
      for (channelDir in channels) {
        if (!channelDir.isDirectory) {
          continue
        }

        val versions = channelDir.listFiles() ?: emptyArray()
        Logger.debug("${strings[21]}${versions.joinToString()}")
        for (version in versions) {
          try {
            // Version entries named by strings[12] are skipped before any channel lookup.
            if (version.name == strings[12]) {
              continue
            }

            if (!version.isDirectory) {
              continue
            }

            // The channel is looked up for every version directory, with false passed as the last
            // argument.
            val channel = locals.getChannel(channelDir, ideType.name, channelDir.name, false)
            // A null item from loadFeedItem is skipped via continue rather than added.
            result.add(loadFeedItem(channel, version.path) ?: continue)
          } catch (th: Throwable) {
            // A failure on one version is logged with its path and the scan goes on, unless
            // applicationHandlers() returned null, in which case the items found so far are
            // returned.
            Logger.error(th, "${strings[16]}$version${strings[22]}$channelDir${strings[2]}$ideType")
            if (handlers == null) {
              return result
            }

          }
        }
      }
    }
    return result
  }

  fun refreshItem(channel: LocalChannel, buildDir: String, item: RemoteFeedItem): LocalFeedItem? {
    return loadFeedItem(channel, buildDir)
  }

  /**
   * Returns null for a missing or non-regular feed item file, one over 5 * 1024 * 1024 = 5,242,880
   * bytes, unparsable JSON, or an invalid item.
   */
  private fun loadFeedItem(channel: LocalChannel, buildDir: String): LocalFeedItem? {
    val feedItemFile = LocalFeedItem.getFeedItemFile(buildDir)
    if (!feedItemFile.exists() || !feedItemFile.isFile) {
      Logger.debug("${strings[23]}$buildDir")
      return null
    }
    if (feedItemFile.length() > 5 * 1024 * 1024) {
      Logger.debug("${strings[18]}${feedItemFile.absolutePath}")
      return null
    }
    val feedItem: RemoteFeedItem = try {
      jsonx.decodeFromString(RemoteFeedItem.serializer(), feedItemFile.readText())
    } catch (e: Throwable) {
      Logger.debug("${strings[5]}${feedItemFile.absolutePath}")
      return null
    }
    var localApplicationDir: String = buildDir
    // On macOS, Dmg and Zip packages point at the app found under the build directory; if that
    // lookup throws, Dmg items are dropped while Zip items keep buildDir.
    if (OS.isMac() && (feedItem.`package`.type == ApplicationPackageType.Dmg || feedItem.`package`.type == ApplicationPackageType.Zip)) {
      try {
        localApplicationDir = getMacAppUnderDirectory(File(localApplicationDir)).absolutePath
      } catch (th: Throwable) {
        if (feedItem.`package`.type == ApplicationPackageType.Dmg) {
          Logger.debug("${strings[17]}$feedItem${strings[24]}$buildDir")
          return null
        }
      }
    }
    val localFeedItem = LocalFeedItem.localApplication(feedItem, buildDir, localApplicationDir, channel)
    // Invalid items are still returned when their applicationType equals the strings[10] entry.
    if (!localFeedItem.isValid()) {
      if (localFeedItem.applicationType != strings[10]) {
        Logger.debug("${strings[14]}${feedItemFile.absolutePath}")
        return null
      }
    }
    Logger.debug("${strings[1]}$buildDir $localFeedItem")
    return localFeedItem
  }

  private companion object {
    // String table of this class, decoded once when the class is loaded.
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      // 26 slots: the first call fills from index 0 and returns the next free index, where the
      // second call continues.
      val result = Array(26) { "" }
      val next = decodeChunks("", 23, 45, result, 0)
      decodeChunks("", 6, 113, result, next)
      return result
    }

    // Each chunk after the first is preceded by a char holding its length.
    private fun decodeChunks(encoded: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
      var index = start
      var chunkLength = firstLength
      var position = 0
      while (true) {
        out[index++] = decodeString(key, toKeyedChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= encoded.length) {
          return index
        }
        chunkLength = encoded[position].code
        position++
      }
    }

    /**
     * Only single-char chunks are XORed here; longer chunks are returned unchanged.
     */
    private fun toKeyedChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3e).toChar()
      }
      return chars
    }

    /**
     * The mask depends on position modulo 7 and is combined with key before XOR, so position 8
     * uses the mask for 1, and 45 xor 67 = 110.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 34
          1 -> 67
          2 -> 15
          3 -> 45
          4 -> 125
          5 -> 33
          else -> 62
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
