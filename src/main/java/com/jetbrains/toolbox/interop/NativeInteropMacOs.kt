package com.jetbrains.toolbox.interop

/**
 * STAND-IN for the program's native macOS library (its Dock preferences helper). That library exists
 * only on macOS, so every call fails with [UnsupportedOperationException]; the callers reach it only
 * when OS.isMac.
 */
object NativeInteropMacOs {
  /** Points the Dock's entries for [oldPath] at [newPath]; true when the Dock changed and must restart. */
  fun updateDockedAppPathMac(oldPath: String, newPath: String): Boolean =
    throw UnsupportedOperationException("The Dock helper needs the native macOS library")
}
