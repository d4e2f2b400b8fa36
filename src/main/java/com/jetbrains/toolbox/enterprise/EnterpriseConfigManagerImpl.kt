/*
 * Chooses the Toolbox Enterprise machine config once, at construction, and keeps it in a StateFlow
 * that other code observes. On SNAPSHOT builds a non-blank environment variable can stand in for
 * the admin file; otherwise the admin file is read, and the user file only if that yields nothing.
 * Whether an admin config was found is fixed for the object's lifetime. It blocks both accepting a
 * linked config and leaving the organization, which are the only calls that change the flow after
 * construction.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

/**
 * Provides an implementation of the [EnterpriseConfigManager] interface that determines
 * the configuration source of Toolbox Enterprise.
 *
 * The configuration can be read from two sources:
 * 1. A file provided by the administrator, located in the directory
 *    returned by [StandardPaths.getSystemAppDataFile].
 * 2. A file written when a config from a link is accepted,
 *    stored in the directory returned by [StandardPaths.getAppLocalDataLocationFile].
 *
 * The admin config takes precedence over the user config.
 */
class EnterpriseConfigManagerImpl : EnterpriseConfigManager {
  /**
   * SupervisorJob keeps one failed child from cancelling the others; work runs on the IO
   * dispatcher.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

  private val _solidConfig: MutableStateFlow<TbeMachineConfig?>
  override val solidConfig: StateFlow<TbeMachineConfig?>
    get() = _solidConfig.asStateFlow()
  /**
   * Returns null once the flow is cleared, for example after leaveOrganization, even though a file
   * path still exists.
   */
  override val configPath: File?
    get() = when {
      solidConfig.value == null -> null
      hasAdminLevelConfig -> adminConfigPath
      else -> userConfigPath
    }

  val hasAdminLevelConfig: Boolean

  init {
    val adminConfig = tryReadAdminConfig()
    // The user file is read only when no admin config was found, which gives admin precedence.
    _solidConfig = MutableStateFlow(adminConfig ?: tryReadUserConfig())
    hasAdminLevelConfig = adminConfig != null
  }

  private fun tryReadAdminConfig(): TbeMachineConfig? {
    // A non-blank variable here yields an AdminMachineConfig pointing at that host, so
    // hasAdminLevelConfig becomes true without any file.
    if (Build.isSNAPSHOT) {
      System.getenv(strings[21])?.takeIf { it.isNotBlank() }?.let {
        Logger.error(strings[14])
        return AdminMachineConfig(it)
      }
    }

    if (!adminConfigPath.exists()) {
      return null
    }

    Logger.info(strings[11] + adminConfigPath)

    if (!adminConfigPath.canRead()) {
      Logger.warn(strings[1] + adminConfigPath + strings[8])
      return null
    }

    // A writable admin file is still used; this only logs a warning.
    if (adminConfigPath.canWrite()) {
      Logger.warn(strings[16] + adminConfigPath + strings[20])
    }

    // A null result from a failed parse makes the constructor fall back to the user file.
    return tryReadConfigFromFile(adminConfigPath)?.also {
      Logger.info(strings[13] + adminConfigPath)
    }
  }

  private fun tryReadUserConfig(): TbeMachineConfig? {
    if (!userConfigPath.exists()) {
      return null
    }

    Logger.info(strings[7] + userConfigPath)

    if (!userConfigPath.canRead()) {
      Logger.warn(strings[15] + userConfigPath + strings[6])
      return null
    }

    return tryReadConfigFromFile(userConfigPath)?.also {
      Logger.info(strings[2] + userConfigPath)
    }
  }

  /**
   * Any Exception from the factory is logged and turned into null, so a malformed file never
   * aborts construction.
   */
  private fun tryReadConfigFromFile(file: File): TbeMachineConfig? {
    try {
      return TbeMachineConfigFactory.fromConfigLocation(file.toPath())
    } catch (e: Exception) {
      Logger.warn(strings[4] + file)
      return null
    }
  }

  /**
   *  Store new config to the [userConfigPath]. This action can be performed only if the admin config is absent.
   */
  suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    if (hasAdminLevelConfig) {
      Logger.warn(strings[18] + adminConfigPath)
      return
    }

    Logger.info(strings[10])
    // The in-memory config is replaced before the writability check. If the file cannot be
    // written, observers still see the new config for this session.
    _solidConfig.value = newConfig.config


    if (userConfigPath.exists() && !userConfigPath.canWrite()) {
      Logger.error(strings[3] + userConfigPath + strings[19])
      return
    }

    // coroutineScope suspends until the launched write finishes, and an exception from writeBytes
    // propagates to the caller.
    coroutineScope {
      launch(Dispatchers.IO) { userConfigPath.writeBytes(newConfig.rawBytes) }
    }
  }

  suspend fun leaveOrganization() {
    if (hasAdminLevelConfig) {
      Logger.error(strings[0] + adminConfigPath)
      return
    }
    Logger.info(strings[17] + solidConfig.value?.tbeServerUrl)
    // The file is deleted before the flow is cleared, so configPath turns null only after the file
    // is gone.
    userConfigPath.delete()
    _solidConfig.value = null
  }

  companion object {
    /**
     * Must stay declared first: the two paths below index this array during companion
     * initialisation.
     */
    private val strings: Array<String> = decodeStrings()
    private val adminConfigPath = StandardPaths.getSystemAppDataFile()/strings[5]
    private val userConfigPath = StandardPaths.getAppLocalDataLocationFile()/strings[9]

    // Decodes the string table from two encoded blobs of length-prefixed entries.
    private fun decodeStrings(): Array<String> {
      // The table holds 22 slots, and every slot must be filled by the two blobs before the
      // unchecked cast is valid.
      val decoded = arrayOfNulls<String>(22)
      var count = 0
      var blob = ""
      var length = blob.length
      // The first entry's length comes from this constant, 55 for the first blob. Each later
      // length is read from the char just before the entry.
      var chunkLength = '7'.code
      var offset = -1
      var key = 102
      var lastBlob = false
      while (true) {
        // Offset starts at -1, so this step lands on the first entry or skips the length char
        // before later ones.
        offset++
        decoded[count++] = decrypt(key, toChars(blob.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = blob[offset].code
          continue
        }
        // When a blob is exhausted, the loop switches once to the second blob with key 37 and
        // initial length 17, then stops after that one.
        if (lastBlob) {
          break
        }
        blob = ""
        length = blob.length
        chunkLength = '\u0011'.code
        offset = -1
        key = 37
        lastBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2d).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 34
          1 -> 47
          2 -> 96
          3 -> 67
          4 -> 5
          5 -> 101
          else -> 45
        }
        // For key 102 at index 0 the mask is 34, so the char code is XORed with 102 xor 34 = 68.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
