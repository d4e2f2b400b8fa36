/*
 * Resolves an account token for an authenticator and turns it into a download's authorization
 * header. Source and token type are matched against a string table decoded once at load. The jba
 * branch uses the active account, and the enterprise branch uses the first listed account.
 * getTokenOrThrow throws on any mismatch or missing account, getToken turns those failures into
 * null, and getAuthHeaderIfRequired returns null only when the item has no authenticator.
 */
package com.jetbrains.toolbox.download

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.DownloadableItem
import kotlinx.coroutines.CancellationException
import org.tinylog.kotlin.Logger

var flowState: Array<String?>? = null

private val strings = decodeStrings()

/**
 * Both source and tokenType must match a pair from the table; otherwise the thrown message appends
 * the rejected value.
 */
public suspend fun Authenticator.getTokenOrThrow(accountManager: AccountManager): SecureAccountToken {
  val token: SecureAccountToken = when (source) {
    strings[8] -> {
      if (tokenType == strings[4]) {
        val account = accountManager.jba.activeAccount.value ?: throw RuntimeException(strings[0])
        accountManager.jba.getToken(account.id)
      } else {
        error("${strings[1]}$tokenType")
      }
    }
    strings[5] -> {
      if (tokenType == strings[6]) {
        val enterprise = accountManager.enterprise
        val account = enterprise.accounts.value.firstOrNull() ?: throw RuntimeException(strings[11])
        enterprise.getToken(account.id)
      } else {
        error("${strings[2]}$tokenType")
      }
    }
    else -> throw RuntimeException(strings[10] + this)
  }
  if (ApplicationHandler.sharedText == null) {
    flowState = arrayOfNulls(1)
  }
  return token
}

public suspend fun Authenticator.getToken(accountManager: AccountManager): SecureAccountToken? = try {
  getTokenOrThrow(accountManager)
} catch (ex: Throwable) {
  // Cancellation is rethrown so the calling coroutine still stops; every other failure is logged
  // and becomes null.
  if (ex is CancellationException) throw ex
  Logger.warn(ex)
  null
}

public suspend fun DownloadableItem.getAuthHeaderIfRequired(accountManager: AccountManager): String? =
  auth?.let { authenticator -> authenticator.getToken(accountManager)?.authorizationHeader ?: errorResult(strings[7]) }

private fun toXorKeyChars(key: String) = key.run {
  toCharArray().also {
    // Only a one-character key is altered, by flipping bit 5 (value 32) of its character.
    if (length < 2) it[0] = (it[0].code xor 32).toChar()
  }
}

private fun decodeString(length1: Int, xorKey: CharArray) = run {
  xorKey.mapIndexed { index, c ->
    val i = when (index % 7) {
      0 -> 106
      1 -> 77
      2 -> 116
      3 -> 22
      4 -> 50
      5 -> 32
      else -> 32
    }
    (c.code xor (length1 xor i)).toChar()
  }.joinToString("").intern()
}

// Each encoded block holds length-prefixed chunks; the first chunk's length is given separately.
private fun decodeStrings(): Array<String> {
  val decoded = arrayOfNulls<String>(12)
  var count = 0
  flowState = arrayOfNulls(5)
  var encoded = ""
  var length = encoded.length
  var chunkLength = 27
  var pos = -1
  var key = 9
  var lastBlock = false

  while (true) {
    pos++
    decoded[count++] = decodeString(key, toXorKeyChars(encoded.substring(pos, pos + chunkLength)))
    pos += chunkLength
    if (pos < length) {
      // After a chunk, the next character holds the following chunk's length as its char code.
      chunkLength = encoded[pos].code
      continue
    }
    if (lastBlock) {
      break
    }
    encoded = ""
    length = encoded.length
    chunkLength = 26
    pos = -1
    key = 84
    lastBlock = true
  }

  @Suppress("UNCHECKED_CAST")
  return decoded as Array<String>
}
