/*
 * Verifies a signed, XZ-compressed JSON application feed and turns it into a
 * ParsedApplicationFeedJSON. parse passes the raw stream to the signature manager, then
 * decompresses and decodes it inside the verification callback, and accepts only a top-level JSON
 * object. consumeFeedJson runs separate loaders for included feeds, feed items, services, patches
 * and properties, and gathers their failures before building the result. Feed locations and feed
 * items pass through the link updater, and feed items are also filtered by OS and by capability
 * checks. Most keys and log texts come from string tables that unpack and decode build in the
 * companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.feed.LinkUpdater
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger
import org.tukaani.xz.XZInputStream
import java.io.InputStream

class ApplicationFeedJSONLoader internal constructor(private val signatures: SignatureManager, private val capabilities: Capabilities, private val linkUpdater: LinkUpdater) {
  /**
   * The lambda is the consumer given to consumeAndVerify, and its value becomes parse's result.
   */
  fun parse(url: String, data: InputStream): ParsedApplicationFeedJSON = signatures.consumeAndVerify(data) { stream ->
    val element = try {
      // Decoding reads the stream handed over by the verifier, not data directly, and use closes
      // the XZ wrapper afterwards.
      XZInputStream(stream).use { jsonx.decodeFromStream(JsonElement.serializer(), it) }
    }
    catch (e: Throwable) {
      // Any Throwable is caught here, whether from decompression or from JSON syntax, and its
      // message is carried into the error result.
      Logger.debug(e, parseStrings[0] + e.message)
      errorResult(parseStrings[1] + e.message, e)
    }

    // A top-level array or primitive is rejected, so the loaders below can assume an object root.
    if (element !is JsonObject) {
      Logger.debug(parseStrings[4] + element)
      errorResult(parseStrings[3])
    }

    consumeFeedJson(url, element.toObject())
  }

  private fun consumeFeedJson(url: String, root: JsonObject): ParsedApplicationFeedJSON {
    // Each section loads inside its own runCatching, so one bad section does not stop the others
    // from being tried, and their failures can be reported together.
    val feeds = runCatching { loadFeeds(root) }
    val feedItems = runCatching { loadRemoteFeedItems(root, capabilities) }
    val services = runCatching { loadServices(root) }
    val patches = runCatching { loadRemotePatches(root, capabilities) }
    // A failure while loading properties is dropped, and an empty map is used instead.
    val properties = runCatching { loadProperties(root) }.getOrNull() ?: emptyMap()

    val errors = mutableListOf<Throwable>()
    // Only the feeds, feedItems and patches failures are gathered here, while a services failure
    // surfaces from getOrThrow below.
    for (result in listOf(feeds, feedItems, patches)) {
      result.exceptionOrNull()?.let { errors.add(it) } ?: continue
    }

    if (errors.isNotEmpty()) errorResult(errors)

    // Once errors is empty, getOrThrow on the three checked results returns their values.
    val json = ParsedApplicationFeedJSON(
      feedGenerationTime = root[strings[5]].asString(),
      includedFeeds = feeds.getOrThrow(),
      feedItems = feedItems.getOrThrow(),
      services = services.getOrThrow(),
      patches = patches.getOrThrow(),
      properties = FeedProperties(properties)
    )

    Logger.debug(strings[7] + url + strings[19] + json.feedGenerationTime + strings[15] + json.includedFeeds.size +
      strings[13] + json.feedItems.size + strings[0] + json.services.size + strings[17] + json.patches.size)

    return json
  }

  private fun loadFeeds(root: JsonObject): List<FeedLocation> {
    // A missing key yields an empty list, while a non-array value or a non-object entry is an
    // error.
    val element = root[strings[21]] ?: return emptyList()
    val array = element as? JsonArray ?: errorResult(strings[14])
    return array.mapNotNull { element ->
      val feedJson = element as? JsonObject ?: errorResult(strings[23])
      // Entries whose URL text is missing or empty are dropped by mapNotNull, and the
      // authenticator is optional.
      feedJson[strings[2]]?.asText()?.ifEmpty { return@mapNotNull null }?.let { url ->
        val authenticator = feedJson[strings[26]]?.let {
          jsonx.decodeFromJsonElement(Authenticator.serializer(), it)
        }

        linkUpdater.updateIfNeeded(FeedLocation(url, authenticator))
      }
    }
  }

  private fun loadRemoteFeedItems(root: JsonObject, capabilities: Capabilities): List<RemoteFeedItem> {
    if (!root.containsKey(strings[12])) return emptyList()
    val list = mutableListOf<RemoteFeedItem>()

    val jsonArray = root[strings[1]] as? JsonArray ?: errorResult(strings[3])

    for (jsonElement in jsonArray) {
      val jsonObject = jsonElement as? JsonObject ?: errorResult(strings[24])

      // An item without an OS value gets "", which acceptOS accepts.
      val os = jsonObject[strings[9]]?.get(strings[25])?.asText() ?: ""
      if (!acceptOS(os)) {
        continue
      }

      // Missing capabilities count as an empty object, and an item with any compatibility issue is
      // skipped without logging.
      val capabilitiesObject = jsonObject[strings[8]]?.get(strings[18])?.jsonObject ?: JsonObject(emptyMap())
      val issues = capabilities.checkCompatibilityIssues(capabilitiesObject)
      if (issues.isNotEmpty()) {
        continue
      }

      // The whole entry is decoded, then passed through the link updater, and only then validated,
      // so isValid sees the updated item.
      val feedItem = linkUpdater.updateIfNeeded(jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), jsonElement))
      if (!feedItem.isValid()) {
        Logger.error(strings[6] + feedItem)
        continue
      }
      list += feedItem
    }

    return list
  }

  private fun loadServices(root: JsonObject): List<ServiceInfo> {
    val element = root[strings[16]] ?: return emptyList()
    return jsonx.decodeFromJsonElement(ListSerializer(ServiceInfo.serializer()), element)
  }

  private fun loadRemotePatches(root: JsonObject, capabilities: Capabilities): List<RemotePatchItem> {
    val element = root[PATCHES_KEY] ?: return emptyList()
    return jsonx.decodeFromJsonElement(ListSerializer(RemotePatchItem.serializer()), element)
  }

  private fun loadProperties(root: JsonObject): Map<String, String> =
    (root[PROPERTIES_KEY] as? JsonObject)?.mapValues { it.value.asText() } ?: emptyMap()

  // A package without an OS runs everywhere
  private fun acceptOS(os: String): Boolean {
    if (os.isEmpty()) return true
    // The match ignores case, so "ANY" selects RemoteOs.Any and is accepted, and a name matching
    // no entry is rejected.
    val remoteOs = RemoteOs.entries.firstOrNull { it.name.equals(os, ignoreCase = true) } ?: return false
    return remoteOs == RemoteOs.Any || remoteOs == RemoteOs.current
  }

  private companion object {
    private const val PATCHES_KEY = "patches"
    private const val PROPERTIES_KEY = "properties"

    /**
     * Each mask has seven entries, matching the mask[i % 7] lookup in decode.
     */
    private val mainMask = intArrayOf(30, 88, 50, 47, 1, 122, 102)
    private val parseMask = intArrayOf(48, 94, 114, 44, 8, 125, 45)

    // Encoded string table, decoded when the class is loaded
    private val strings: Array<String> = buildList {
      unpack("", 12, 96, mainMask, 0x66, this)
      unpack("", 2, 46, mainMask, 0x66, this)
    }.toTypedArray()

    // Encoded strings used while parsing, decoded on first use
    private val parseStrings: Array<String> by lazy {
      buildList {
        unpack("", 31, 122, parseMask, 0x2d, this)
        unpack("", 55, 116, parseMask, 0x2d, this)
      }.toTypedArray()
    }

    // Each chunk is preceded by a char holding its length, except the first one
    private fun unpack(packed: String, firstLength: Int, key: Int, mask: IntArray, shortXor: Int, into: MutableList<String>) {
      // Only the first chunk's length comes from firstLength. Later lengths are read from the char
      // just before each chunk, so "abc" followed by char code 2 and then "de" yields "abc" and
      // "de".
      var length = firstLength
      var index = 0
      while (true) {
        // Chunks are appended in order, so a string's index in the table is its position in the
        // packed text.
        into += decode(key, packed.substring(index, index + length), mask, shortXor)
        index += length
        if (index >= packed.length) break
        length = packed[index].code
        index++
      }
    }

    private fun decode(key: Int, chunk: String, mask: IntArray, shortXor: Int): String {
      val chars = chunk.toCharArray()
      // A one-char chunk gets an extra XOR with shortXor before the per-position XOR below.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor shortXor).toChar()
      }
      for (i in chars.indices) {
        // Char i is XORed with key XOR mask[i % 7], so position 7 reuses mask[0].
        chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
      }
      // intern makes equal decoded strings share one canonical instance.
      return String(chars).intern()
    }
  }
}
