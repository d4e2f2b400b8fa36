/*
 * Decides whether the user has accepted the current agreement by comparing two major versions. One
 * is read from the first line of a bundled agreement resource, and the other is stored under
 * keyName through XmlUtilExa. Setting accepted to true records the current version through
 * XmlUtilExa and, on Windows, in the registry. Setting it to false logs an error, deletes a
 * registry value on Windows and ends the process. The resource text and its version are read once
 * and cached, while the stored version is read again on each access. Keys, paths and messages come
 * from companion lookup arrays built by unpackStrings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import java.io.StringReader
import kotlin.system.exitProcess
import org.tinylog.kotlin.Logger

class EndUserAgreementManagerImpl(private val keyName: String = lookupStrings[0]) : EndUserAgreementManager {
  /**
   * Empty when the resource cannot be found, which makes the parsed version below Version.ZERO.
   */
  override val euaText: String by lazy {
    Thread.currentThread().contextClassLoader.getResourceAsStream(euaResourceName)?.use { inputStream ->
      inputStream.readAllBytes().toString(charset = Charsets.UTF_8)
    } ?: ""
  }

  /**
   * Cached, so the resource text is parsed at most once per instance. Two marker texts are removed
   * from the first line before the remainder is trimmed and parsed.
   */
  private val actualPrivacyPolicyVersion: Version by lazy {
    when (euaText) {
      "" -> Version.ZERO
      else -> {
        // the version is taken from the first line of the agreement text
        val versionLine = StringReader(euaText).use { reader -> reader.buffered().readLine() }
        Version(
          versionLine
            .replace(firstRemovedText, "")
            .replace(secondRemovedText, "")
            .trim()
        )
      }
    }
  }

  /**
   * Not cached: each access reads the stored value again.
   */
  private val lastAcceptedPrivacyPolicyVersion: Version
    get() = Version(XmlUtilExa.readValue(storedVersionGroup, keyName) ?: "")

  /**
   * the user agreed with the privacy policy if this privacy policy major version
   * is not bigger than the accepted privacy policy major version
   */
  override var accepted: Boolean
    get() = actualPrivacyPolicyVersion.majorVersion() <= lastAcceptedPrivacyPolicyVersion.majorVersion()
    set(value) {
      // Declining ends everything: after logging and the Windows registry cleanup, the process
      // exits with status 1.
      if (!value) {
        Logger.error(lookupStrings[10])
        if (OS.isWindows())
          Win32Integration.deleteRegValue(
            Win32Integration.RegistryHive.RegistryHive_HKCU,
            lookupStrings[4],
            lookupStrings[9],
          )
        exitProcess(1)
      }

      Logger.info(lookupStrings[1])
      // Stores the version parsed from the resource's first line, not the raw line.
      val acceptedPolicyVersion = actualPrivacyPolicyVersion.toString()
      XmlUtilExa.writeValue(lookupStrings[3], keyName, acceptedPolicyVersion)
      if (OS.isWindows())
        Win32Integration.writeRegValue(
          Win32Integration.RegistryHive.RegistryHive_HKCU,
          PRIVACY_POLICY_REGISTRY_PATH_RESHARPER,
          PRIVACY_POLICY_REGISTRY_KEY_RESHARPER,
          acceptedPolicyVersion
        )
    }

  companion object {

    private val lookupStrings: Array<String> by lazy {
      (unpackStrings("", 20, 126, intArrayOf(75, 120, 107, 77, 58, 87, 86), 0x56) +
        unpackStrings("", 22, 26, intArrayOf(75, 120, 107, 77, 58, 87, 86), 0x56)).toTypedArray()
    }

    private val PRIVACY_POLICY_REGISTRY_PATH_RESHARPER: String = lookupStrings[5]
    private val PRIVACY_POLICY_REGISTRY_KEY_RESHARPER: String = lookupStrings[6]

    private val euaLookupStrings: Array<String> by lazy {
      unpackStrings("", 8, 13, intArrayOf(15, 44, 96, 113, 94, 116, 88), 0x58).toTypedArray()
    }

    private val euaResourceName: String
      get() = euaLookupStrings[0]

    private val privacyLookupStrings: Array<String> by lazy {
      unpackStrings("", 4, 74, intArrayOf(117, 23, 6, 89, 67, 23, 119), 0x77).toTypedArray()
    }

    private val firstRemovedText: String
      get() = privacyLookupStrings[1]
    private val secondRemovedText: String
      get() = privacyLookupStrings[0]

    private val storedVersionGroup: String
      get() = lookupStrings[7]

    /**
     * Splits [packed] into entries (the first one [firstLength] chars long, every later one
     * preceded by a char holding its length) and unmasks each entry with [key] and [pattern].
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, pattern: IntArray, shortMask: Int): List<String> {
      // Each loop pass takes one entry. After it, the char at start gives the next entry's length
      // and is skipped.
      val result = ArrayList<String>()
      var length = firstLength
      var start = 0
      while (true) {
        val chars = packed.substring(start, start + length).toCharArray()
        if (chars.size < 2) {
          // A single-char entry gets an extra xor with shortMask before the shared mask.
          chars[0] = (chars[0].code xor shortMask).toChar()
        }
        for (index in chars.indices) {
          // The pattern repeats every 7 chars, so index 9 is xored with key xor pattern[2].
          chars[index] = (chars[index].code xor (key xor pattern[index % 7])).toChar()
        }
        result.add(String(chars).intern())
        start += length
        // Stops once the offset reaches or passes the end of packed.
        if (start >= packed.length) break
        length = packed[start].code
        start++
      }
      return result
    }
  }
}
