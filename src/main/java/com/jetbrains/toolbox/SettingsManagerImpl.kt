/*
 * Loads, repairs, holds and saves the application's settings as JSON in one file, and exposes them
 * through a state flow of SelfSettings. Loading first tries a strict decode of the whole file; if
 * that fails, it re-parses the raw JSON and decodes each section on its own, so one bad branch
 * falls back to defaults without losing the rest. Once a first-run date exists, every emitted
 * settings value is written back to disk and the UI locale follows it. The proxy password lives in
 * the keychain, not in the file, and every key and log text comes from a table decoded at class
 * load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InternalSettings
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.NetworkSettings
import com.jetbrains.toolbox.datamodel.OrderingSettings
import com.jetbrains.toolbox.datamodel.ProjectSettings
import com.jetbrains.toolbox.datamodel.ProxyAuthSettings
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ShellScriptsSettings
import com.jetbrains.toolbox.datamodel.StatisticsSettings
import com.jetbrains.toolbox.datamodel.ToolsSettings
import com.jetbrains.toolbox.datamodel.UISettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.setupLocale
import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger

class SettingsManagerImpl(
  val settingsFile: File,
  val storage: StorageManager,
  val keychain: Keychain,
  private val myShellPathsResolver: OSShellLaunchersPathResolver = OSShellLaunchersPathResolver(),
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler
) : SettingsManager {

  /**
   * Runs loadSettingsOnStart during construction, before the init block, so the flow already holds
   * the loaded value when the collector starts.
   */
  override val settings: MutableStateFlow<SelfSettings> = MutableStateFlow(loadSettingsOnStart())

  override val proxyCredentialsRequired = Signal<String>()
  val modalActionProgress = Signal<String>()
  val modalActionFinished = Signal<Unit>()

  override val onProxyCredentialsRequired: Slot<String>
    get() = proxyCredentialsRequired.slot

  override val onModalActionProgress: Slot<String>
    get() = modalActionProgress.slot

  override val onModalActionFinished: Slot<Unit>
    get() = modalActionFinished.slot

  override val isFirstRun: Boolean = !settingsFile.exists()

  init {
    // Without a first-run date nothing is collected, so changes are neither saved nor applied to
    // the locale.
    if (storage.storage.value.firstRunDate != null) {
      launch {
        // A state flow hands its current value to a new collector at once, so the file is
        // rewritten right after start and then on every distinct new value.
        settings.collect {
          saveSettings()

          val newLocale = settings.value.ui.language.locale
          if (i18n.locale != newLocale) {
            setupLocale(newLocale)
          }
        }
      }
    }
  }
  
  private fun loadSettingsOnStart(): SelfSettings {
    // Before the first run the file is not touched and defaults are returned.
    if (storage.storage.value.firstRunDate == null) return SelfSettings()

    try {
      // A missing or zero-length file is first filled with fixed text, so loadSettings always has
      // content to read.
      if (!settingsFile.exists()) {
        Logger.warn("$settingsFile" + STRINGS[8])
        settingsFile.writeText(STRINGS[25])
      }
      else if (settingsFile.length() == 0L) {
        Logger.warn("$settingsFile" + STRINGS[18])
        settingsFile.writeText(STRINGS[21])
      }

      return loadSettings()
    }
    catch (e: Throwable) {
      //@formatter:off
      Logger.error(e, STRINGS[10])
      //@formatter:on
    }

    // Reached only when preparing or reading the file throws; defaults replace the stored
    // settings.
    return SelfSettings()
  }

  private fun loadSettings(): SelfSettings {
    try {
      return SelfSettings.parser.decodeFromString(SelfSettings.serializer(), settingsFile.readText())
    }
    catch (e: Throwable) {
      Logger.error(STRINGS[33] + e.message)

      settingsFile.copyTo(File(settingsFile.absolutePath + ""), overwrite = true)
    }

    // If even raw parsing fails, an empty object is used, which turns every section below into its
    // defaults.
    val jsonSettings: JsonElement = try {
      SelfSettings.parser.parseToJsonElement(settingsFile.readText())
    }
    catch (e: Throwable) {
      JsonObject(emptyMap())
    }

    return loadSettingsSafe(jsonSettings)
  }

  /**
   * For every branch of object navigation we add safe decoding
   */
  private fun loadSettingsSafe(rawSettings: JsonElement): SelfSettings {
    // A top-level array or primitive carries no usable sections, so everything gets defaults.
    if (rawSettings !is JsonObject) return SelfSettings()

    //region load project settings
    val projectSettings = loadSafe(rawSettings, MapSerializer(String.serializer(), JsonObject.serializer()), STRINGS[40])
      .mapValues {
        loadSafe(it.value, ProjectSettings.serializer())
      }.toMutableMap()
    //endregion

    //region load proxy settings
    val proxyType = safePrimitiveAt(rawSettings, arrayOf(STRINGS[19], STRINGS[36])) { primitive ->
      try {
        val proxyString = primitive.contentOrNull
        // An absent, null or empty value means DISABLED; other text is decoded as a ProxyType, and
        // a decode failure is logged and also gives DISABLED.
        return@safePrimitiveAt if (proxyString.isNullOrEmpty()) ProxyType.DISABLED else jsonx.decodeFromString(ProxyType.serializer(), primitive.content)
      }
      catch (t: Throwable) {
        Logger.warn(STRINGS[12] + t.message)
      }

      return@safePrimitiveAt ProxyType.DISABLED
    }

    // Built with enabled set to false; the stored flag only replaces it below when it is a real
    // boolean.
    var proxySettings = ProxySettings(
      proxyType,
      false,
      safePrimitiveAt(rawSettings, arrayOf(STRINGS[27], STRINGS[7])) { it.contentOrNull ?: "" },
      safePrimitiveAt(rawSettings, arrayOf(STRINGS[27], STRINGS[20])) { it.contentOrNull ?: "" },
      safePrimitiveAt(rawSettings, arrayOf(STRINGS[27], STRINGS[3])) { it.intOrNull ?: it.contentOrNull?.toIntOrNull() ?: 0 },
      loadSafe(rawSettings, ProxyAuthSettings.serializer(), STRINGS[27], STRINGS[38])
    )

    safePrimitiveAt(rawSettings, arrayOf(STRINGS[27], STRINGS[30])) { it.booleanOrNull }?.let {
      proxySettings.enabled = it
    }
    //endregion

    return SelfSettings(
      loadSafe(rawSettings, InternalSettings.serializer(), STRINGS[23]),
      safePrimitiveAt(rawSettings, arrayOf(STRINGS[15])) { it.booleanOrNull ?: true },
      safePrimitiveAt(rawSettings, arrayOf(STRINGS[17])) { it.contentOrNull },
      safePrimitiveAt(rawSettings, arrayOf(STRINGS[37])) { it.intOrNull ?: 2 },
      loadSafe(rawSettings, OrderingSettings.serializer(), STRINGS[35]),
      projectSettings,
      proxySettings,
      loadSafe(rawSettings, ShellScriptsSettings.serializer(), STRINGS[41]),
      loadSafe(rawSettings, StatisticsSettings.serializer(), STRINGS[22]),
      loadSafe(rawSettings, NetworkSettings.serializer(), STRINGS[6]),
      loadSafe(rawSettings, UISettings.serializer(), STRINGS[16]),
      loadSafe(rawSettings, ToolsSettings.serializer(), STRINGS[2]),
      loadSafe(rawSettings, UpdateSettings.serializer(), STRINGS[34]),
      loadSafe(rawSettings, JetBrainsAccountSettings.serializer(), STRINGS[24])
    )
  }

  /**
   * Decodes the object found at path; a missing node, a non-object node or a decode error all fall
   * back to decoding an empty object, so T's declared defaults are used.
   */
  private fun <T : Any> loadSafe(obj: JsonObject, serializer: KSerializer<T>, vararg path: String): T {
    try {
      (getNodeSafe(obj, *path) as? JsonObject)?.also {
        return SelfSettings.parser.decodeFromJsonElement(serializer, it)
      }
    }
    catch (e: Throwable) {
      Logger.debug(STRINGS[0] + path)
    }

    return SelfSettings.parser.decodeFromJsonElement(serializer, JsonObject(mapOf()))
  }

  /**
   * The action always gets a primitive: JsonNull when the node is missing or is not a primitive,
   * so its own fallback, such as the 0 port or the true flag, decides the result.
   */
  private fun <T> safePrimitiveAt(obj: JsonObject, path: Array<String>, action: (JsonPrimitive) -> T): T {
    val node = getNodeSafe(obj, *path) ?: return action(JsonNull)

    try {
      return action(node.jsonPrimitive)
    }
    catch (e: Throwable) {
      Logger.debug(STRINGS[28] + path.joinToString("") + STRINGS[9] + e.message)
    }

    return action(JsonNull)
  }

  /**
   * Walks the json tree until it hits the needed path, ignoring all the errors
   */
  private fun getNodeSafe(obj: JsonObject, vararg nodes: String): JsonElement? {
    // An empty path returns obj itself; for path a, b on {"a":5} the second step sees 5, which is
    // not an object, and returns null.
    var result: JsonElement? = obj
    for (node in nodes) {
      if (result !is JsonObject) return null
      result = result.get(node)
    }

    return result
  }

  fun serializeSettings(): String {
    return SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), settings.value)
  }

  private fun saveSettings() {
    // On Windows the file attributes are reset to normal before writing.
    if (OS.isWindows()) {
      Win32Integration.setFileAttributesNormal(settingsFile)
    }
    settingsFile.writeText(serializeSettings())
  }

  /**
   * Reads and writes use different keys from the table.
   */
  override var proxyPassword: String
    get() = keychain.fetchFromKeychain(STRINGS[31]) ?: ""
    set(value) {
      keychain.writeToKeychain(STRINGS[39], value)
    }

  /**
   * Null while shell scripts are disabled; otherwise the configured folder, or the resolver's OS
   * default when none is set.
   */
  fun getShellLinksFolderOrDefault(): String? = if (settings.value.shellScripts.enabled) {
    getShellLinksFolder(settings.value) ?: myShellPathsResolver.resolveShellLinksTargetFolder()
  }
  else {
    null
  }

  companion object {
    /**
     * Filled once when the companion loads; every STRINGS index used in the class refers to this
     * array, in the order the two decryptChunks calls append.
     */
    private val STRINGS: Array<String> = xorDecrypt()

    // Decodes both encoded blobs; the first chunk length of each blob is given here,
    // every following chunk is prefixed by a char holding its length
    private fun xorDecrypt(): Array<String> {
      val decryptedStrings: MutableList<String> = mutableListOf()

      decryptChunks("", 35, 52, decryptedStrings)
      decryptChunks("", 8, 102, decryptedStrings)

      return decryptedStrings.toTypedArray()
    }

    /**
     * Splits data into length-prefixed chunks and decodes each into target. The first chunk's
     * length is given; after each chunk the next char holds the next length. With firstLength 3,
     * the first chunk is [0, 3), data[3] gives the next length n, and the next chunk is [4, 4 +
     * n).
     */
    private fun decryptChunks(data: String, firstLength: Int, xorKey: Int, target: MutableList<String>) {
      var chunkLength = firstLength
      var chunkStartIndex = -1
      while (true) {
        // Starts at -1, so the first pass begins at index 0 and later passes skip the length char.
        chunkStartIndex++
        target.add(decryptChunk(data.substring(chunkStartIndex, chunkStartIndex + chunkLength), xorKey))

        chunkStartIndex += chunkLength
        // Stops when the previous chunk ends exactly at or past the end of data.
        if (chunkStartIndex >= data.length) return
        chunkLength = data[chunkStartIndex].code
      }
    }

    private fun decryptChunk(chunk: String, xorKey: Int): String {
      val buf = chunk.toCharArray()
      // A one-char chunk gets an extra XOR with 0x7d before the usual pass.
      if (buf.size < 2) {
        buf[0] = (buf[0].code xor 0x7d).toChar()
      }

      for (i in buf.indices) {
        // The mask cycles every seven positions: index 9 gives 9 % 7 = 2, so mask 72, and that
        // char is XORed with xorKey xor 72.
        val mask = when (i % 7) {
          0 -> 39
          1 -> 60
          2 -> 72
          3 -> 16
          4 -> 48
          5 -> 95
          else -> 125
        }
        buf[i] = ((buf[i].code) xor (xorKey xor mask)).toChar()
      }

      // Interning returns the canonical instance of each decoded string.
      return String(buf).intern()
    }
  }
}
