/*
 * Delegates reads and writes to one LocalSettingsStore over the user-root Preferences node,
 * created when the object is first used.
 */
package com.jetbrains.toolbox

import java.util.prefs.Preferences

/**
 * Values that this user's programs share through the system's preferences store (XML files on
 * Linux), each under a group path from the user's root, e.g. the accepted privacy policy version.
 */
object XmlUtilExa {
  private val store = LocalSettingsStore(Preferences.userRoot())

  fun readValue(group: String, key: String): String? = store.readSetting(group, key)

  fun writeValue(group: String, key: String, value: String) = store.writeSetting(group, key, value)
}
