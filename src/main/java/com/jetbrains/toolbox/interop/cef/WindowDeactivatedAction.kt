/*
 * Handles the window being deactivated by logging a fixed message, recording the windowDeactivated
 * performance counter and clearing the windowShown flag that the activation action sets. The
 * message is decoded once when the companion object loads, by XORing each character with key 32
 * combined with a mask that cycles through seven values.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus.Counters.Performance
import org.tinylog.kotlin.Logger

internal class WindowDeactivatedAction(
  private val statisticsManager: StatisticsManagerImpl,
  private val uiGlobalState: UIGlobalState,
) : () -> Unit {
  override fun invoke() {
    Logger.info(windowDeactivatedLogMessage)
    statisticsManager.logger.log(Performance.windowDeactivated)
    uiGlobalState.windowShown = false
  }

  companion object {
    private val windowDeactivatedLogMessage: String = decode(32, toChars(""))

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7f).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 124
          1 -> 49
          2 -> 115
          3 -> 107
          4 -> 19
          5 -> 103
          else -> 127
        }
        // Position 9, for example, uses 9 % 7 = 2, so each character there is XORed with 32 xor
        // 115.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
