/*
 * Hands out a handle for each tray icon and records the hotkey and callback registered on it,
 * logging that the hotkey is not bound. unregisterGlobalHotkeys drops that record.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.tinylog.kotlin.Logger

/** Called by the native side when the registered hotkey is pressed. */
fun interface HotkeyCallback : Callback {
  fun invoke()
}

/**
 * STAND-IN for the program's native global-hotkey library (it hooks the system keyboard through the
 * tray icon's window). No such library is loaded here: a handle only records the hotkey and callback
 * registered on it, and no key press ever reaches the callback. This keeps the tray and settings
 * working on every system, with global hotkeys simply unavailable.
 */
object GlobalHotkeyInterop {
  /**
   * Counts up from 1, so no handle is ever the null pointer value 0.
   */
  private val handles = AtomicLong()
  /**
   * Holds one entry per handle, so registering again replaces the earlier hotkey and callback.
   */
  private val registered = ConcurrentHashMap<Long, Pair<String, HotkeyCallback>>()

  /** A handle for the hotkeys of the tray icon at [trayIconPtr]. */
  fun initGlobalHotkey(trayIconPtr: Pointer?): Pointer = Pointer.createConstant(handles.incrementAndGet())

  fun registerGlobalHotkey(handle: Pointer, hotkey: String, callback: HotkeyCallback) {
    registered[Pointer.nativeValue(handle)] = hotkey to callback
    Logger.info("Global hotkeys are not available without the native library; $hotkey is not bound")
  }

  fun unregisterGlobalHotkeys(handle: Pointer) {
    // A handle with nothing registered is ignored.
    registered.remove(Pointer.nativeValue(handle))
  }
}
