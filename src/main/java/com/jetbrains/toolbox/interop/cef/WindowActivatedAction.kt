/*
 * Handles the window being activated. A coroutine on the application manager logs a message and
 * schedules an applications-list refresh tagged WINDOW_SHOWN. It also refreshes the projects
 * manager, but only when the navigator shows the Projects tab on the main screen. The performance
 * counter and the windowShown flag are set on the calling thread, so they can change before the
 * launched work runs. The logged message comes from a two-entry table that the companion object
 * decodes once, using its own key and mask cycle.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus.Counters.Performance
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import compose.navigation.Navigator
import kotlinx.coroutines.launch
import navigation.Screen
import org.tinylog.kotlin.Logger

internal class WindowActivatedAction(
  private val applicationManager: ApplicationManagerImpl,
  private val statisticsManager: StatisticsManagerImpl,
  private val uiGlobalState: UIGlobalState,
  private val projectsManager: ProjectsManagerImpl,
) : (Navigator) -> Unit {
  override fun invoke(navigator: Navigator) {
    applicationManager.launch {
      Logger.info(strings[1])

      applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)

      val currentNavigatorTab = navigator.mainPageTab
      val screen = navigator.current.value
      // Projects are refreshed only in this one view; any other tab or screen skips it, while the
      // applications list is refreshed on every activation.
      if (currentNavigatorTab == Tab.Projects && screen == Screen.Main) {
        projectsManager.refresh()
      }
    }
    statisticsManager.logger.log(Performance.windowActivated)
    uiGlobalState.windowShown = true
  }

  companion object {
    private val strings: Array<String> = decodeTable("", 80)

    // Splits a packed string into length-prefixed chunks and decodes each chunk
    private fun decodeTable(packed: String, key: Int): Array<String> {
      val table = arrayOfNulls<String>(2)
      var index = 0
      val length = packed.length
      var chunkLength = '/'.code
      var offset = -1
      while (true) {
        // Starting at -1 makes the first increment land on index 0; each later increment steps
        // over the one-character length prefix.
        offset++
        table[index++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) break
        chunkLength = packed[offset].code
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 46
          1 -> 46
          2 -> 111
          3 -> 16
          4 -> 12
          5 -> 49
          else -> 90
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
