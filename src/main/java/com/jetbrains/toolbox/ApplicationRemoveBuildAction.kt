/*
 * Removes one installed build. start shows non-cancellable progress, logs the item and its install
 * directory, and returns with only a warning if that directory is missing. Otherwise
 * ApplicationUninstallAction.checkRunningApplications supplies the directory to delete, the
 * callback runs, the feed-item marker file is deleted, and removeApplicationDir deletes the
 * directory. Log and progress texts come from two string tables that the companion object builds
 * once and reads by fixed index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * item is the installed build, callback runs after the running-application check and before any
 * file is deleted, and progress receives the status text.
 */
class ApplicationRemoveBuildAction(
  private val item: LocalFeedItem,
  private val callback: suspend () -> Unit,
  private val progress: ActionProgress,
) {

  companion object {
    /**
     * Both tables are built once when the class initializes; start and removeApplicationDir index
     * into them directly.
     */
    private val messages: Array<String> = decodeMessages()
    private val dirMessages: Array<String> = decodeDirMessages()

    // Decodes the message table: two encoded blocks, each split into length-prefixed chunks.
    private fun decodeMessages(): Array<String> {
      // Each chunk fills the next of the 11 slots, in order, across both blocks.
      val decodedMessages: Array<String?> = arrayOfNulls<String>(11)
      var count: Int = 0
      var cipherText: String = ""
      var offset: Int = -1
      var chunkLength: Int = 8
      var key: Int = 25
      var lastBlock: Boolean = false
      while (true) {
        // The first pass moves offset from -1 to 0; later passes step past the length character
        // that precedes each chunk.
        offset++
        decodedMessages[count++] = decodeString(
          key = key,
          decodedArr = decodeKey(keyArr = cipherText.substring(startIndex = offset, endIndex = offset + chunkLength).toCharArray())
        )
        offset += chunkLength
        if (offset < cipherText.length) {
          // Each later chunk's length is read from the character just after the previous chunk.
          chunkLength = cipherText[offset].code
        } else if (!lastBlock) {
          // Once the first block runs out, decoding restarts on the second block with key 95 and
          // an initial chunk length of 4.
          cipherText = ""
          chunkLength = 4
          offset = -1
          key = 95
          lastBlock = true
        } else {
          break
        }
      }
      @Suppress("UNCHECKED_CAST")
      return decodedMessages as Array<String>
    }

    private fun decodeKey(keyArr: CharArray): CharArray {
      // Single-character chunks get an extra XOR.
      if (keyArr.size < 2) {
        // This step applies only to chunks of length 1.
        keyArr[0] = (keyArr[0].code xor 0x4F).toChar()
      }
      return keyArr
    }

    private fun decodeString(key: Int, decodedArr: CharArray): String {
      for (index in decodedArr.indices) {
        // Each character is XORed with the table entry for index % 7, combined with key; for
        // example, index 9 uses the entry for 2.
        decodedArr[index] =
          (decodedArr[index].code xor
              (
            when (index % 7) {
              0 -> 0x5E
              1 -> 0x12
              2 -> 0x12
              3 -> 0x66
              4 -> 0xD
              5 -> 0x73
              else -> 0x4F
            } xor key
          )).toChar()
      }
      return String(decodedArr).intern()
    }

    // Decodes the messages used by removeApplicationDir from a single block of length-prefixed chunks.
    private fun decodeDirMessages(): Array<String> {
      val decodedMessages: Array<String?> = arrayOfNulls<String>(2)
      var count: Int = 0
      val cipherText: String = ""
      var offset: Int = -1
      var chunkLength: Int = 15
      while (true) {
        offset++
        decodedMessages[count++] = decodeDirString(
          key = 88,
          decodedArr = decodeDirKey(keyArr = cipherText.substring(startIndex = offset, endIndex = offset + chunkLength).toCharArray())
        )
        offset += chunkLength
        // Unlike decodeMessages, there is no second block, so decoding stops at the end of this
        // one.
        if (offset >= cipherText.length) {
          break
        }
        chunkLength = cipherText[offset].code
      }
      @Suppress("UNCHECKED_CAST")
      return decodedMessages as Array<String>
    }

    private fun decodeDirKey(keyArr: CharArray): CharArray {
      // Single-character chunks get an extra XOR.
      if (keyArr.size < 2) {
        keyArr[0] = (keyArr[0].code xor 0x2C).toChar()
      }
      return keyArr
    }

    private fun decodeDirString(key: Int, decodedArr: CharArray): String {
      for (index in decodedArr.indices) {
        decodedArr[index] =
          (decodedArr[index].code xor
              (
            when (index % 7) {
              0 -> 0x3C
              1 -> 0x68
              2 -> 0x57
              3 -> 0x1F
              4 -> 0x3F
              5 -> 0x1D
              else -> 0x2C
            } xor key
          )).toChar()
      }
      return String(decodedArr).intern()
    }

    private fun removeApplicationDir(
      item: RemoteFeedItem,
      appDir: File,
    ) {
      when (appDir.exists()) {
        // A missing directory goes to errorResult, with the item's application type placed between
        // the two dir messages.
        false -> errorResult(dirMessages[1] +
          item.applicationType +
          dirMessages[0])
        true -> {}
      }
      removeDirectoryRecursive(appDir)
    }
  }

  suspend fun start() {
    // Progress is non-cancellable because deletion follows.
    val message: String = i18n.tr(messages[10])
    progress.update(description = message, isCancellable = false)

    val installDir: File = File(item.installDir)
    Logger.info(
      messages[8] + item +
        messages[4] +
        installDir +
        messages[2] +
        item
    )

    // With no install directory, start returns before the callback, marker removal or directory
    // removal.
    when (installDir.exists()) {
      false -> {
        Logger.warn(messages[1] +
          installDir +
          messages[3])
        return
      }
      true -> {}
    }

    val appDir: File = try {
      // Any Throwable from the check goes to errorResult, with the build's full name and version
      // placed before the exception message.
      ApplicationUninstallAction.checkRunningApplications(
        dir = installDir,
        skipMoving = false
      )
    } catch (e: Throwable) {
      errorResult(item.feedItem.presentableFullNameAndVersion + e.message, e)
    }
    // The callback runs before the marker file and the directory are deleted.
    callback()
    removeMarkerFile()
    removeApplicationDir(item = item.feedItem, appDir = appDir)
  }

  /**
   * The marker is deleted only if it exists, and the result of delete is ignored.
   */
  private fun removeMarkerFile() =
    item.getFeedItemFile().run {
      if (exists()) {
        delete()
      }
    }
}
