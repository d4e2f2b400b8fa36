/*
 * Reads, writes and removes string values by group and key, writing each change through at once.
 */
package com.jetbrains.toolbox

import java.util.prefs.Preferences

/**
 * Small per-user values kept by the system's preferences store (java.util.prefs: XML files under
 * ~/.java on Linux, the plist preferences on macOS, the registry on Windows), in groups under [root].
 * An empty group is [root] itself.
 */
class LocalSettingsStore(private val root: Preferences) {
  /**
   * Returns null when the key is absent; node() creates the group if it is missing.
   */
  fun readSetting(group: String, key: String): String? = root.node(group).get(key, null)

  fun writeSetting(group: String, key: String, value: String) {
    // flush pushes the change to the backing store now, instead of whenever the store next syncs.
    root.node(group).apply { put(key, value); flush() }
  }

  fun removeSetting(group: String, key: String) {
    root.node(group).apply { remove(key); flush() }
  }

  /**
   * The instance is the node for this class's package, made on first use.
   */
  companion object {
    /** The program's own values. */
    val instance: LocalSettingsStore by lazy { LocalSettingsStore(Preferences.userNodeForPackage(LocalSettingsStore::class.java)) }
  }
}
