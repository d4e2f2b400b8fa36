/*
 * Stores and removes account values by key; the keys come from userIdKey and idTokenKey.
 */
package com.jetbrains.toolbox

/** The signed-in account that the program shares with the IDEs, kept in [LocalSettingsStore.instance]. */
object PreferenceStorage {
  private const val GROUP = "account"

  fun userIdKey(): String = "userId"

  fun idTokenKey(): String = "idToken"

  /**
   * LocalSettingsStore flushes each write at once.
   */
  fun setValue(key: String, value: String) = LocalSettingsStore.instance.writeSetting(GROUP, key, value)

  fun removeValue(key: String) = LocalSettingsStore.instance.removeSetting(GROUP, key)
}
