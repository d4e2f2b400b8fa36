/*
 * On Windows, moves account tokens from a deprecated keychain backend into the current Keychain
 * once, guarded by a flag in persisted storage. rewriteTokens walks every provider's accounts and
 * picks the lookup id the deprecated backend uses (username for SpaceAccount, id otherwise). It
 * calls rewriteToken for each account, then for one fixed extra entry, and then sets the flag.
 * rewriteToken copies the token, reads it back from the new keychain, and blanks the old entry
 * only if that read succeeds. Log text comes from a companion table built when the class loads.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class WindowsKeychainFixer(
  private val storageManager: StorageManager,
  private val deprecatedKeychain: DeprecatedWindowsKeychainBackend = DeprecatedWindowsKeychainBackend(),
  private val keychain: Keychain
) {

  fun rewriteTokens(providers: List<AccountProvider<*, *>>) {
    if (OS.isWindows()) {
      // The flag is set only after the loop, so an exception before that line leaves it false and
      // the whole migration runs again on the next call.
      if (!storageManager.storage.value.addedServiceNameToAccountTokens) {
        // Returning here leaves the flag unset, so a later call that has providers still performs
        // the migration.
        if (providers.isEmpty()) return
        providers.forEach { provider ->
          provider.accounts.value.forEach { acc ->
            val oldId =
              when (acc) {
                is SpaceAccount -> {
                  acc.username
                }

                else -> {
                  acc.id
                }

              }
            Logger.debug(STRINGS[10] + oldId)
            // The new entry is keyed by acc.id even when the old lookup used the username.
            rewriteToken(provider.providerName(), acc.id, oldId)
          }

        }
        rewriteToken(STRINGS[6], STRINGS[3], STRINGS[7])
        // The flag is set even when individual rewrites failed, because rewriteToken only logs a
        // warning.
        storageManager.storage.update { it.copy(addedServiceNameToAccountTokens = true) }
        Logger.info(STRINGS[9])
      }
    }
  }

  // Rewrites a token in the current keychain format and deletes the deprecated entry
  private fun rewriteToken(serviceName: String, id: String, oldId: String) {
    val token = deprecatedKeychain.getPasswordDeprecated(serviceName, oldId)

    // A missing old token skips the write, but verification still runs, so an entry already in the
    // new keychain still gets its old copy blanked.
    if (token != null) {
      keychain.writeToKeychain(id, token, serviceName)
    }
    // Check if keychain has token after rewrite
    val tokenFetch = keychain.fetchFromKeychain(id, serviceName)
    // Blanking the old entry only after a successful fetch keeps the token in at least one store
    // at all times.
    if (tokenFetch == null) {
      // There was an error when writing the new token
      Logger.warn(STRINGS[5] + id + STRINGS[4])
      return
    } else {
      // The old entry is overwritten with an empty password, not removed.
      deprecatedKeychain.setPasswordDeprecated(serviceName, oldId, "")
    }
  }

  private companion object {
    // Encoded message table, decoded once when the class is loaded
    private val STRINGS: Array<String> = decodeStrings()

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(11)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 9
      var index = -1
      while (true) {
        var key = 56
        index++
        var chunk = blob.substring(index, index + chunkLength)
        var inSecondBlob = false
        while (true) {
          table[count++] = decrypt(key, toChars(chunk))
          index += chunkLength
          if (index < blobLength) {
            chunkLength = blob[index].code
            // Chunks of the first blob restart with the first key
            if (!inSecondBlob) break
          } else if (inSecondBlob) {
            return table as Array<String>
          } else {
            blob = ""
            blobLength = blob.length
            chunkLength = 23
            index = -1
          }
          key = 123
          index++
          chunk = blob.substring(index, index + chunkLength)
          inSecondBlob = true
        }
      }
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4d).toChar()
      }
      return chars
    }

    // XORs each char with the key and a mask that cycles every seven positions
    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 29
          1 -> 76
          2 -> 33
          3 -> 117
          4 -> 105
          5 -> 114
          else -> 77
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded messages share one instance.
      return String(chars).intern()
    }
  }

}
