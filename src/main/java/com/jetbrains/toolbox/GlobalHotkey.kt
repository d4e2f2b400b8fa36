/*
 * Registers one global hotkey through native interop, bound to the tray icon's native handle, and
 * sends each press to a Kotlin callback. setHotkey compares each new hotkey with the last one. On
 * a change it unregisters, registers, or does both through the handle that was created at
 * construction. Log text comes from a companion string table that is decoded once, when the class
 * loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.GlobalHotkeyInterop
import com.jetbrains.toolbox.interop.HotkeyCallback
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

class GlobalHotkey(trayIcon: TrayIcon, callback: () -> Unit) {
  private val nativeHandle: Pointer = GlobalHotkeyInterop.initGlobalHotkey(trayIcon.trayIconPtr)
  /**
   * Kept in a field so that one callback object stays referenced for as long as native code may
   * call it, as JNA requires for callbacks.
   */
  private val myCallback = HotkeyCallback { callback() }

  private var myHotkey: String = ""

  fun setHotkey(hotkey: String) {
    // Passing the current hotkey again returns without any native call.
    if (hotkey != myHotkey) {
      myHotkey = hotkey

      // Off Windows, every change unregisters before any new registration.
      if (!OS.isWindows() || hotkey.isEmpty()) {
        Logger.info(strings[3])
        GlobalHotkeyInterop.unregisterGlobalHotkeys(nativeHandle)
      }

      if (hotkey.isNotEmpty()) {
        Logger.info("${strings[2]}$myHotkey")
        GlobalHotkeyInterop.registerGlobalHotkey(nativeHandle, hotkey, myCallback)
      }
    }
  }

  companion object {
    private val strings: Array<String> = buildStrings()

    // Rebuilds the string table from its two encoded segments.
    private fun buildStrings(): Array<String> {
      val out = ArrayList<String>(6)
      decodeSegment("", 6, 16, out)
      decodeSegment("", 5, 51, out)
      return out.toTypedArray()
    }

    // Each entry is preceded by a char holding its length; the first length is given.
    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        out.add(decode(key, toChars(data.substring(pos, pos + length))))
        pos += length
        if (pos >= data.length) {
          return
        }
        length = data[pos].code
      }
    }

    private fun toChars(piece: String): CharArray {
      val chars = piece.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6d).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Salts repeat every seven characters, so index 8 reuses the salt of index 1.
        val salt = when (index % 7) {
          0 -> 38
          1 -> 104
          2 -> 6
          3 -> 57
          4 -> 10
          5 -> 107
          else -> 109
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
