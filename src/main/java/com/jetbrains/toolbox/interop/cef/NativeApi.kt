/*
 * Routes requests from the native side (messages from a second instance, URLs, window and exit
 * queries) to the protocol handler, the enterprise auth manager or the window callback.
 * Command-line arguments go through handleCommandLineArguments, which either launches an auth
 * command, shows the window, or launches one handler call for each URL after the first. Handling
 * runs in coroutines on the default dispatcher, so these calls return before it finishes. Text
 * constants are XOR-decoded once, from length-prefixed chunks, when the companion objects are
 * first used.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.entry.AppNativeApi
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class NativeApi(
  private val shouldExit: Boolean,
  private val enterpriseIntelliJAuthManager: EnterpriseIntelliJAuthManager,
  private val protocolHandler: JetBrainsProtocolHandler,
  private val showWindow: () -> Unit
) : AppNativeApi, CoroutineScope {

  override fun handleMessageFromSecondInstance(args: Array<out String>): String {
    // Arguments are logged only after blurTokens has masked the values that follow certain flags.
    Logger.info(strings[4] + blurTokens(args))
    return handleCommandLineArguments(args, true)
  }

  override fun handleUrl(url: String) {
    // Returns at once, because the URL is handled in a launched coroutine.
    launch {
      protocolHandler.handle(url)
    }
  }

  override fun openWindow() {
    showWindow()
  }

  override fun shouldExitAfterInit(): Boolean {
    return shouldExit
  }

  fun handleCommandLineArguments(args: Array<out String>, fromSecondInstance: Boolean): String {
    val commandLine = CommandLine(arrayOf(*args))
    val enterpriseAuthRequest = commandLine.enterpriseAuthRequest
    // An enterprise auth request takes priority, so no URL handling or window showing happens for
    // it.
    if (enterpriseAuthRequest != null) {
      launch {
        enterpriseIntelliJAuthManager.handleCommand(enterpriseAuthRequest)
      }
      return ""
    }
    val urls = args.filter { it.isNotEmpty() && it != strings[8] && !it.startsWith("") }
    // With at most one filtered argument and without the extra flag, nothing is dispatched, and
    // only a second instance brings the window up.
    if (urls.size <= 1 && !args.contains(strings[11])) {
      if (!fromSecondInstance) return ""
      showWindow()
      return ""
    }

    // The first filtered argument is skipped. With three, the second and third each get their own
    // coroutine.
    urls.drop(1).forEach {
      launch {
        protocolHandler.handle(it.replace("", "").replace(" ", ArgumentStrings.spaceReplacement))
      }
    }

    // Every path returns an empty string.
    return ""
  }

  override val coroutineContext: CoroutineContext
    get() = SupervisorJob() + Dispatchers.Default

  fun blurTokens(args: Array<out String>): String {
    return args.toMutableList().apply {
      // Only indices with a following element qualify, so a flag in last position is left as is.
      indices
        .filter { it + 1 < size && (this[it] == strings[0] || this[it] == strings[6]) }
        .forEach {
          this[it + 1] = strings[9]
        }
    }.joinToString(" ")
  }

  private companion object {
    /**
     * Both chunk streams write into the same twelve slots in order, through the shared index.
     */
    val strings: Array<String> = run {
      val decoded = Array(12) { "" }
      var index = 0
      forEachChunk("", 23) { decoded[index++] = decode(it, 32, 0x2f, MAIN_MASK) }
      forEachChunk("", 15) { decoded[index++] = decode(it, 19, 0x2f, MAIN_MASK) }
      decoded
    }
  }

  private object ArgumentStrings {
    val spaceReplacement: String = run {
      val decoded = Array(2) { "" }
      var index = 0
      forEachChunk("", 3) { decoded[index++] = decode(it, 113, 0x45, ARGUMENT_MASK) }
      decoded[0]
    }
  }
}

private val MAIN_MASK = intArrayOf(111, 57, 109, 113, 123, 82, 47)
private val ARGUMENT_MASK = intArrayOf(112, 88, 73, 79, 25, 54, 69)

// Walks the encoded data chunk by chunk; every chunk after the first is preceded by its length.
private fun forEachChunk(data: String, firstLength: Int, action: (String) -> Unit) {
  // Later chunk lengths are read from the character just before each chunk. Position starts at -1,
  // so the first increment lands on 0.
  var chunkLength = firstLength
  var position = -1
  while (true) {
    position += 1
    action(data.substring(position, position + chunkLength))
    position += chunkLength
    if (position >= data.length) break
    chunkLength = data[position].code
  }
}

// Reverses the XOR encoding of a single chunk.
private fun decode(chunk: String, key: Int, singleCharMask: Int, mask: IntArray): String {
  val chars = chunk.toCharArray()
  // A one-character chunk is XORed with singleCharMask first, then with the key like any other
  // chunk.
  if (chars.size < 2) {
    chars[0] = chars[0].code.xor(singleCharMask).toChar()
  }
  var charIndex = 0
  while (charIndex < chars.size) {
    // Each character is XORed with the key XOR a mask entry, cycling with index mod 7, and both
    // masks have seven entries.
    chars[charIndex] = chars[charIndex].code.xor(key.xor(mask[charIndex % 7])).toChar()
    charIndex++
  }
  // Interning makes equal decoded strings share one instance.
  return String(chars).intern()
}
