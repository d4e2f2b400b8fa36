/*
 * Handles incoming URIs that carry a feed address in a query parameter. It downloads that feed,
 * parses it and checks that it holds exactly one item that some install handler supports, then
 * emits that item on a signal so a subscriber can propose installing it. Installation happens
 * later through installFeedjet, which hands the item to the first matching handler. A progress
 * indicator spans each handle call and is closed in finally on every exit path. Messages and
 * parameter names come from a string table built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.getI18n
import java.net.URI
import okhttp3.Request
import org.tinylog.kotlin.Logger

class FeedjetManagerImpl(
  private val downloadManager: DownloadManager,
  private val progressManager: ProgressManager,
  private val installHandlers: List<RemoteFeedItemInstallHandler>,
  private val notifications: Notifications,
  private val applicationFeedJSONLoader: ApplicationFeedJSONLoader
): FeedjetManager, ProtocolHandler {

  /**
   * Backs proposeInstallItem; handle emits here only after every check has passed.
   */
  private val emitProposeInstallItem = Signal<RemoteFeedItem>()

  override fun canHandle(uri: URI): Boolean {
    // Both the host and the path prefix must match for this handler to accept the URI.
    return uri.host == STRINGS[26] && uri.path.startsWith(STRINGS[33])
  }

  override suspend fun handle(uri: URI) {
    val queryParams = uri.parseQuery()
    // Without the target parameter the call returns before any session or progress is created.
    val to = queryParams[STRINGS[2]] ?: return
    Logger.info("${STRINGS[17]}$to")
    val downloadSession = downloadManager.createSession()
    val progress = progressManager.createProgress(getI18n().tr(STRINGS[3]), ActionProgress.ProgressType.INFERIOR, true)
    try {
      val request = Request.Builder().get().url(to).build()
      val call = downloadSession.httpClient.newCall(request)
      val response = call.await()
      if (!response.isSuccessful) {
        Logger.warn("${STRINGS[19]}$to${STRINGS[15]}${response.message}")
        // One specific response message is logged but not shown to the user; any other failure
        // message is also shown as an error.
        if (response.message != STRINGS[28]) {
          notifications.showErrorMessage(getI18n().tr(STRINGS[24], response.message))
        }
        // The response is closed here because this path returns without reading the body.
        response.close()
        return
      }
      Logger.debug("${STRINGS[20]}$to")
      val feedsItems = try {
        // A missing body yields null, which is handled below; any Throwable from parsing becomes a
        // generic user error.
        response.body?.byteStream()?.use { inputStream -> applicationFeedJSONLoader.parse(to, inputStream) }
      } catch (e: Throwable) {
        Logger.warn("${STRINGS[22]}$to ${e.message}")
        notifications.showErrorMessage(getI18n().tr(STRINGS[21]))
        return
      }
      if (feedsItems == null) {
        Logger.warn("${STRINGS[13]}$to")
        return
      }
      val count = feedsItems.feedItems.size
      Logger.info("${STRINGS[7]}$count${STRINGS[11]}$to")
      feedsItems.feedItems.forEach { item ->
        Logger.debug(item.presentableFullNameAndVersionAndBuild)
      }
      Logger.debug("${STRINGS[12]}$to")
      // Empty feeds and feeds with several items are both rejected, so only a single-item feed
      // proceeds.
      if (count != 1) {
        Logger.warn(STRINGS[27])
        notifications.showErrorMessage(getI18n().tr(STRINGS[5]))
        return
      }
      val item = feedsItems.feedItems.first()
      val shouldInstallFeedjetItem = installHandlers.any {
        it.isSupportedFeedjetItem(item)
      }
      if (!shouldInstallFeedjetItem) {
        Logger.warn("${STRINGS[4]}$item${STRINGS[0]}$to")
        notifications.showErrorMessage(getI18n().tr(STRINGS[9]))
        return
      }
      Logger.info("${STRINGS[23]}${item.presentableFullNameAndVersionAndBuild}")
      emitProposeInstallItem(item)
    } finally {
      progress.close()
    }
  }

  override suspend fun installFeedjet(tool: RemoteFeedItem) {
    Logger.info("${STRINGS[14]}$tool")
    // Handlers are tried in list order, and only the first one that supports the tool installs it.
    // If none supports it, nothing happens.
    installHandlers.forEach { handler ->
      if (handler.isSupportedFeedjetItem(tool)) {
        handler.installFeedjetItem(tool)
        return
      }
    }
  }

  override val proposeInstallItem: Slot<RemoteFeedItem>
    get() = emitProposeInstallItem.slot

  private companion object {
    /** String table decoded once from the encoded segments. */
    private val STRINGS: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(36)
      var index = 0
      index = decodeSegment("", 6, 119, table, index)
      decodeSegment("", 47, 106, table, index)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // Each segment is a run of chunks; every chunk after the first is preceded by a char holding its length.
    private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var chunkLength = firstLength
      var pos = 0
      while (true) {
        // Each chunk is unmasked, XOR-decoded with the segment key and stored at the next table
        // index. The returned count lets the next segment continue from where this one stopped.
        table[count++] = decode(key, unmask(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= data.length) return count
        // For example, a first chunk of 6 moves pos to 6. The char at index 6 gives the next chunk
        // length, and pos becomes 7.
        chunkLength = data[pos].code
        pos++
      }
    }

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Only single-character chunks get this extra XOR; longer chunks pass through unchanged.
        chars[0] = (chars[0].code xor 0x52).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (j in chars.indices) {
        val mask = when (j % 7) {
          0 -> 27
          1 -> 34
          2 -> 80
          3 -> 44
          4 -> 93
          5 -> 95
          else -> 82
        }
        // Each char is XORed with the key combined with a mask that repeats every 7 positions. For
        // example, position 8 uses 8 % 7 = 1, so the mask is 34.
        chars[j] = (chars[j].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
