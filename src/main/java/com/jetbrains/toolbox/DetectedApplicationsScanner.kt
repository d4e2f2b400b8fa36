/*
 * Matches installed applications against a remote product feed and turns each recognized install
 * into a local feed item. start first indexes feed item JSON by product code, keeping the lowest
 * quality order per code, and gathers lowercase words from product names and builds; only then
 * does it call the subclass's scan. Implementations filter candidates with
 * canBeIntelliJApplicationName and report them through scanApplicationByInstallDir or addFeedItem,
 * which append to a shared result list. The index and word list persist across start calls, while
 * the result list is cleared each time.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProductInfo
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.json
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import java.util.Base64
import kotlin.io.path.name
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger

/**
 * Detect IDEs/editors based on product feed items.
 */
abstract class DetectedApplicationsScanner(private val locals: LocalChannelProvider) {

  /**
   * Template JSON per product code, copied for each detected install; insertion order is kept, and
   * scanApplicationBuildTxt looks up the augmented code first, then the plain code.
   */
  private val intelliJCodeToTemplate: MutableMap<String, JsonObject> = linkedMapOf()

  // names used by canBeIntelliJApplicationName to recognize candidate applications
  private val possibleNames = mutableListOf<String>()

  /**
   * Output of one start run, filled during scan by scanApplicationBuildTxt and addFeedItem.
   */
  private val feedItemsScanResult = mutableListOf<LocalFeedItem>()


  /**
   * The returned list is this internal list itself, so a later start call clears what an earlier
   * caller holds.
   */
  fun start(remoteFeed: List<RemoteFeedItem>): List<LocalFeedItem> {
    feedItemsScanResult.clear()

    for (feedItem in remoteFeed) {
      try {
        val feedJson = feedItem.toJson()
        // Items missing the nested code object or field are skipped by continue; other failures
        // fall to the catch below.
        val productCode = feedJson[strings[66]]?.toObject()?.get(strings[11])?.asText("") ?: continue

        if (productCode.isEmpty()) {
          continue
        }

        // Items whose field ends with the marker get a suffixed key, so they never replace the
        // plain product's template.
        val productCodeWithRelease = when {
          feedJson[strings[27]].asText("").endsWith(strings[57]) -> productCode + strings[42]
          else -> productCode
        }

        val existingFeedItemJson = intelliJCodeToTemplate[productCodeWithRelease]
        if (existingFeedItemJson != null) {
          // A missing nested object throws through !!, and the catch below then drops only this
          // item.
          val existingFeedItemQualityOrder = existingFeedItemJson[strings[32]].toObject()!!.get(strings[41]).toInt(0)
          // Lower order wins and ties keep the first: with an existing 2, a new 1 replaces it,
          // while a new 2 or 3 is skipped.
          if (feedItem.qualityOrder() >= existingFeedItemQualityOrder) {
            //skip. Other channel for this product already added to map with better order value
            continue
          }
        }
        intelliJCodeToTemplate[productCodeWithRelease] = feedJson

        // For a name like "Foo Ultimate Edition" this yields "ultimate" and "edition"; "foo" is
        // dropped by the length filter.
        val names = feedItem.presentableFullName.split(" ")
          .filter { it.isNotBlank() }
          .map { it.trim().lowercase() }
          .filter { it.length > 3 }
        // Duplicates are kept, and the list keeps growing over repeated start calls.
        possibleNames.addAll(names)
        val buildOnly = feedItem.build.lowercase()
        if (buildOnly.length > 3) {
          possibleNames.add(buildOnly)
        }
      }
      catch (e: Throwable) {
        // Throwable is caught so one malformed item does not stop indexing of the rest.
        Logger.error(e, strings[49] + feedItem.applicationType + " " + feedItem.build + strings[46] + e.message)
      }
    }

    Logger.info(strings[30] + intelliJCodeToTemplate.keys.joinToString(strings[64]))
    Logger.info(strings[45] + possibleNames.joinToString(strings[26]))

    // scan must run after the index is complete, because scanApplicationBuildTxt resolves
    // templates from it.
    scan()

    return feedItemsScanResult
  }

  abstract fun scan()

  /**
   * Cheap check whether an application name may belong to a known product.
   */
  protected fun canBeIntelliJApplicationName(appName: String): Boolean {
    // Three fixed substrings match case-insensitively before the collected words are tried.
    if (appName.contains(strings[48], true)) return true
    if (appName.contains(strings[0], true)) return true
    if (appName.contains(strings[59], true)) return true
    val appNameLc = appName.lowercase()
    for (id in possibleNames) {
      if (id.length > 3 && appNameLc.contains(id)) return true
    }

    return false
  }

  // common handling of an install directory candidate found by implementations
  protected fun scanApplicationByInstallDir(dirPath: String, windowsUninstall: String? = null) {
    // Empty or missing directories are ignored silently.
    if (dirPath.isEmpty()) return

    val dir = File(dirPath)
    if (!dir.exists()) return
    // On macOS only directories with a fixed suffix qualify, and the build file sits at a fixed
    // relative path; elsewhere a fixed file name directly inside the directory is used.
    if (OS.isMac()) {
      if (!dirPath.endsWith(strings[40])) return
      scanApplicationBuildTxt(dir.canonicalPath, File(dir, strings[35]).absolutePath)
      return
    }
    val file = File(dir, strings[19])
    scanApplicationBuildTxt(dir.canonicalPath, file.absolutePath, windowsUninstall)
  }

  private fun scanApplicationBuildTxt(dirPath: String, filePath: String, windowsUninstall: String? = null) {
    val file = File(filePath)
    Logger.debug(strings[4] + filePath + strings[15] + file.exists())
    if (!file.exists()) return
    // Files over 1024 bytes are rejected before reading.
    if (file.length() > 1024) {
      Logger.warn(filePath + strings[13])
      return
    }

    val buildTxtContent: String = try {
      file.readText()
    }
    catch (e: IOException) {
      Logger.error(e)
      return
    }
    Logger.info(strings[60] + dirPath + strings[18] + buildTxtContent)
    val parentDir = file.parentFile!!
    // optional product descriptor next to the build file; otherwise the info is built from the build file lines
    val productInfoFile = parentDir.div(strings[56])
    val buildLine = buildTxtContent.split("")
    // The content must split into exactly two parts, otherwise the install is not recorded.
    if (buildLine.size != 2) return
    // A descriptor that fails to parse is logged and the build file values are used instead.
    val info = if (productInfoFile.exists()) {
      try {
        jsonx.decodeFromString(ProductInfo.serializer(), productInfoFile.readText())
      }
      catch (e: Throwable) {
        Logger.warn(e, strings[39])
        null
      }
    }
    else null

    // The second part fills the first two constructor arguments and the first part fills the
    // third.
    val productInfo = info ?: ProductInfo(buildLine[1], buildLine[1], buildLine[0])
    val augmentedCode = augmentProductCode(productInfo.productCode, dirPath)

    // Without a template for either code, the install is logged and ignored.
    val originalFeedItemJson =
      intelliJCodeToTemplate[augmentedCode] ?: intelliJCodeToTemplate[productInfo.productCode]
      ?: run {
        Logger.warn(strings[25] + productInfo.productCode)
        return
      }

    // Copies are edited so the shared template in intelliJCodeToTemplate stays unchanged; the
    // nested object is copied again at the next step.
    val newFeedItemJson = originalFeedItemJson.toMutableMap()
    val originalFeed = newFeedItemJson[strings[34]].toObject()

    val feed = originalFeed!!.toMutableMap()
    if (OS.isMac()) {
      feed.put(strings[8], false)
    }

    newFeedItemJson.put(strings[37], productInfo.version)
    // Builds a nested object from the first two version parts plus a value taken from another
    // nested object, defaulting to 0.
    newFeedItemJson[strings[20]] =
      JsonObject(
        mapOf(strings[53] to JsonPrimitive(productInfo.version.split("").take(2).joinToString("")),
              strings[24] to (newFeedItemJson[strings[14]].toObject()!![strings[24]] ?: JsonPrimitive(0))))
    newFeedItemJson.put(strings[58], productInfo.buildNumber)

    // The edited nested copy replaces the original here; the entry point read below comes from
    // this copy.
    newFeedItemJson.put(strings[68], feed)

    // embed the product's SVG icon when one is present
    try {
      val svgIconPath = productInfo.svgIconPath
      if (!svgIconPath.isNullOrEmpty()) {
        val root = file.parentFile!!
        val iconSvg = root.div(svgIconPath)
        if (iconSvg.exists()) {
          // The icon bytes are base64 encoded and stored after a fixed prefix.
          val base64Icon = Base64.getEncoder().encodeToString(iconSvg.readBytes())

          newFeedItemJson.put(strings[1], strings[12] + base64Icon)
        }
      }
    }
    catch (t: Throwable) {
      // Icon problems are only logged, so detection continues without an icon.
      Logger.info(t, strings[16])
    }

    val featuredEntryPoint = newFeedItemJson[strings[68]].toObject()!![strings[33]].asString("")
    if (featuredEntryPoint.isNotEmpty()) {
      val fixedUpEntryPoint = if (OS.isMac()) {
        // On macOS, when the install dir and the entry point's first element share the suffix,
        // that element is dropped: a path A/B/C with A carrying the suffix becomes B/C.
        if (dirPath.endsWith(strings[17])) {
          // drop the leading path element when it carries the same suffix as the install dir
          val p = Paths.get(featuredEntryPoint)
          if (p.nameCount > 1) {
            val name = p.first().name
            if (name.endsWith(strings[17])) p.subpath(1, p.nameCount).toString()
            else featuredEntryPoint
          }
          else featuredEntryPoint
        }
        else featuredEntryPoint
      }
      else featuredEntryPoint

      // The install is rejected unless the entry point is a regular file under dirPath; an empty
      // entry point skips this check.
      if (!File(dirPath, fixedUpEntryPoint).isFile) {
        Logger.info(strings[62] + buildTxtContent + strings[50] + dirPath + strings[7] + featuredEntryPoint)
        return
      }
    }
    val windowsUninstallFile = windowsUninstall?.let { File(it) }
    // The explicit uninstall path is used only when it exists; otherwise a default path under the
    // install dir is tried.
    val uninstallCommandFile: File = when {
      windowsUninstallFile != null && windowsUninstallFile.exists() -> windowsUninstallFile
      else -> File(dirPath).div(strings[47]).div(strings[67])
    }
    // A missing uninstaller only warns; the item is still added with a null uninstall path.
    if (OS.isWindows()) {
      if (!uninstallCommandFile.exists()) {
        Logger.warn(strings[54] + dirPath)
      }
    }
    // The channel is resolved from the install dir, a template field and the prefixed build
    // number.
    val newFeedItem = LocalFeedItem.detectedApplication(
      newFeedItemJson.json(),
      dirPath,
      locals.getChannel(
        File(dirPath),
        originalFeedItemJson[strings[10]].asString(),
        strings[65] + productInfo.buildNumber,
        true),
      when {
        uninstallCommandFile.exists() -> uninstallCommandFile.canonicalPath
        else -> null
      })
    Logger.info(strings[31] + newFeedItem + strings[5] + dirPath)
    feedItemsScanResult.add(newFeedItem)
  }

  /**
   * The default keeps the code unchanged; overrides can derive a variant key from the install
   * path.
   */
  protected open fun augmentProductCode(code: String, path: String): String = code

  /**
   * Adds an item built by an implementation; invalid items are logged and skipped.
   */
  protected fun addFeedItem(item: LocalFeedItem) {
    // Invalid items are logged, not thrown, so scanning continues.
    if (!item.isValid()) {
      Logger.error(strings[2] + item)
    }
    else {
      feedItemsScanResult.add(item)
    }
  }

  companion object {
    /**
     * Decoded once when the companion initializes; every lookup above indexes into this table.
     */
    private val strings: Array<String> = decodeStrings()

    // builds the string table from two packed segments; every entry but the first is preceded by its length
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // The unchecked cast at the return assumes every one of the 71 slots has been filled.
      val table = arrayOfNulls<String>(71)
      var index = 0
      var packed = ""
      var length = packed.length
      var chunkLength = 8
      var position = -1
      var key = 107
      var lastSegment = false
      // Each pass decodes one chunk and reads the next chunk's length from the character after it;
      // when a segment ends, the second segment starts with another key and initial length, and
      // the loop stops after it.
      while (true) {
        position++
        table[index++] = decode(key, toChars(packed.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          chunkLength = packed[position].code
          continue
        }
        if (lastSegment) break
        packed = ""
        length = packed.length
        chunkLength = '\''.code
        position = -1
        key = 126
        lastSegment = true
      }
      return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Single-character chunks get one extra XOR before decoding.
        chars[0] = (chars[0].code xor 0x35).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles every seven characters, and each character is XORed with key xor mask.
        val mask = when (i % 7) {
          0 -> 91
          1 -> 106
          2 -> 37
          3 -> 12
          4 -> 109
          5 -> 95
          else -> 53
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Results are interned, so equal table entries share one instance.
      return String(chars).intern()
    }
  }
}
