/*
 * Checks a downloaded package file against its feed entry: `verify` compares the file length with
 * the expected download size, then hashes the whole file with each supported checksum algorithm
 * and compares the hex digests. Texts for errors and log lines come from a table decoded once,
 * when the top-level `messages` is first initialised. `isSameBySignature` separately tells whether
 * two feed items share a checksum.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteChecksum
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import com.jetbrains.toolbox.util.SHA256
import com.jetbrains.toolbox.util.SHA512
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

object ApplicationPackageVerifier {

    /**
     * Size is checked before the checksums, and each checksum reads the whole file.
     */
    internal fun verify(item: RemoteSignatureItem, file: File) {
        verifyFileSize(item, file)
        verifyChecksums(item, file)
    }

    /**
     * Checks whether the given feed items share at least one checksum
     */
    fun isSameBySignature(
        a: RemoteFeedItem,
        b: RemoteFeedItem
    ): Boolean {
        // Every pair is compared with `==`, so an empty list on either side gives false.
        for (checksum in a.checksums) {
            for (otherChecksum in b.checksums) {
                if (checksum == otherChecksum) return true
            }
        }
        return false
    }
}

private val messages: Array<String> = decodeMessages()

// Decodes the message table: two encoded blocks, each split into length-prefixed chunks.
private fun decodeMessages(): Array<String> {
  // Slots are filled in order, one per decoded chunk, and `count` is not bounds-checked, so the
  // encoded data must yield exactly 14 chunks.
  val decodedMessages: Array<String?> = arrayOfNulls<String>(14)
  var count: Int = 0
  var cipherText: String = ""
  var offset: Int = -1
  var chunkLength: Int = 5
  var key: Int = 108
  var lastBlock: Boolean = false
  // Each pass skips the length character at `offset` and decodes the next `chunkLength`
  // characters. The character after a chunk gives the next chunk's length. When the first block
  // runs out, state resets once for the second block with its own key and starting length.
  while (true) {
    offset++
    decodedMessages[count++] = decodeString(
      key = key,
      decodedArr = decodeKey(keyArr = cipherText.substring(startIndex = offset, endIndex = offset + chunkLength).toCharArray())
    )
    offset += chunkLength
    if (offset < cipherText.length) {
      chunkLength = cipherText[offset].code
    } else if (!lastBlock) {
      cipherText = ""
      chunkLength = 7
      offset = -1
      key = 46
      lastBlock = true
    } else {
      break
    }
  }
  // The cast holds only if every slot was filled.
  @Suppress("UNCHECKED_CAST")
  return decodedMessages as Array<String>
}

/**
 * The array is changed in place. Only one-character chunks get the extra XOR.
 */
private fun decodeKey(keyArr: CharArray): CharArray {
  // Single-character chunks get an extra XOR.
  if (keyArr.size < 2) {
    keyArr[0] = (keyArr[0].code xor 0x42).toChar()
  }
  return keyArr
}

private fun decodeString(key: Int, decodedArr: CharArray): String {
  for (index in decodedArr.indices) {
    // The XOR value cycles through seven constants by position and is combined with the block key.
    decodedArr[index] =
      (decodedArr[index].code xor
          (
        when (index % 7) {
          0 -> 0x32
          1 -> 0x7E
          2 -> 0x28
          3 -> 0xE
          4 -> 0x23
          5 -> 0x6B
          else -> 0x42
        } xor key
      )).toChar()
  }
  return String(decodedArr).intern()
}

private fun calcFileHash(
  file: File,
  hashAlgorithm: MessageDigest,
): String {
  // A path that is not a regular file is passed to `errorResult` before any read.
  when(file.isFile) {
    false -> errorResult(messages[4] + file)
    true -> {}
  }
  val buffer: ByteArray = ByteArray(1024 * 1024)
  file.inputStream().use { input: FileInputStream ->
    do {
      // The loop ends on the first read returning 0 or -1, and only the bytes actually read are
      // hashed.
      val bytesRead: Int = input.read(buffer)
      if (bytesRead > 0) {
        hashAlgorithm.update(buffer, 0, bytesRead)
      }
    } while (bytesRead > 0)
  }
  return hashAlgorithm.digest().toHex()
}

private fun verifyChecksum(
  file: File,
  hashAlgorithm: MessageDigest,
  expected: String,
) {
  val actual: String = calcFileHash(file = file, hashAlgorithm = hashAlgorithm)
  // Case is ignored, so upper- and lower-case hex digests match.
  if (!expected.equals(other = actual, ignoreCase = true))
    errorResult(messages[11] + file +
      messages[6] + expected +
      messages[9] + actual)

  Logger.info(messages[1] + file +
    messages[13] + expected +
    messages[0] + actual)
}

internal fun verifyChecksums(
  item: RemoteSignatureItem,
  file: File,
) {
  var verified: Boolean = false
  eachChecksum@
  for (checksum: RemoteChecksum in item.checksums) {
    // An algorithm whose name matches neither table entry is logged and skipped rather than
    // failing.
    val hashAlgorithm: MessageDigest? = when (checksum.alg) {
      messages[2] -> SHA256
      messages[12] -> SHA512
      else -> {
        Logger.warn(messages[5] + checksum.alg + messages[7])
        continue@eachChecksum
      }
    }

    hashAlgorithm?.let {
      verifyChecksum(
        file = file,
        hashAlgorithm = it,
        expected = checksum.value
      )

      verified = true
    }
  }

  // `verified` is set once any checksum with a supported algorithm has been checked, so an empty
  // or fully unsupported list reaches this error.
  if (!verified) {
    errorResult(messages[3])
  }
}

internal fun verifyFileSize(
  item: RemoteSignatureItem,
  file: File,
) {
  val expectedSize: Long = item.downloadSize
  val actualSize: Long = file.length()
  // Lengths must be exactly equal; for example, expected 1000 against actual 999 fails.
  if (actualSize != expectedSize) {
    errorResult(messages[8] +
      expectedSize +
      messages[10] + actualSize)
  }
}
