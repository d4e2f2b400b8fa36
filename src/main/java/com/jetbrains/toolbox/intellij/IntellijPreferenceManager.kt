/*
 * Stores an account id and an ID token in PreferenceStorage under their own keys, and removes both
 * together, so the two entries are always set and cleared as a pair.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.PreferenceStorage

class IntellijPreferenceManager {
    fun setIntelliJUserId(accountUid: String, idToken: String) {
        PreferenceStorage.setValue(PreferenceStorage.userIdKey(), accountUid)
        PreferenceStorage.setValue(PreferenceStorage.idTokenKey(), idToken)
    }

    fun removeIntelliJUserId() {
        PreferenceStorage.removeValue(PreferenceStorage.userIdKey())
        PreferenceStorage.removeValue(PreferenceStorage.idTokenKey())
    }
}
