/*
 * Holds the enum values that usage events carry, plus helpers that map a boolean or a duration
 * onto them.
 */
package com.jetbrains.toolbox.fus

import java.time.Duration

/** The fixed values that usage-statistics events carry; they are logged by constant name. */
object FusEnums {
    /** The kind of account that was logged in or out. */
    enum class Account { JBA, Space, TBE }

    /** How a login was completed: through the browser redirect URL or with a pasted token. */
    enum class LoginMethod { URL, TOKEN }

    /** The secret store that the keychain uses on Linux. */
    enum class KeychainBackend { KWallet, LibSecret, Fallback }

    enum class State {
        ENABLED,
        DISABLED;

        companion object {
            /**
             * For example, true gives ENABLED and false gives DISABLED.
             */
            fun of(enabled: Boolean): State = if (enabled) ENABLED else DISABLED
        }
    }

    /** Per-tool settings counted over all installed tools. */
    enum class ToolSettingsField { CUSTOM_SETTINGS_DIRECTORIES, RENAME_USAGES, EAP_ENABLED }

    /** The program's own settings. */
    enum class ToolboxSettingsField { AUTOUPDATE_TOOLBOX, AUTOUPDATE_ALL_TOOLS, GLOBAL_HOTKEY, ROLLBACK, AUTORUN, SHELL_SCRIPTS, CUSTOM_LOCATION }

    /** How long the program ran, rounded up to the first bucket that holds it. */
    enum class Uptime(private val upTo: Duration?) {
        LESS_THAN_MINUTE(Duration.ofMinutes(1)),
        LESS_THAN_HOUR(Duration.ofHours(1)),
        LESS_THAN_DAY(Duration.ofDays(1)),
        LESS_THAN_WEEK(Duration.ofDays(7)),
        WEEK_OR_MORE(null);

        companion object {
            /**
             * Picks the first bucket whose bound lies above the uptime, so the order of the
             * entries matters. 30 minutes is not under 1 minute, so it stops at LESS_THAN_HOUR;
             * exactly one hour is not under its bound and gives LESS_THAN_DAY. WEEK_OR_MORE has no
             * bound and always matches, so first never throws.
             */
            fun of(uptime: Duration): Uptime = entries.first { it.upTo == null || uptime < it.upTo }
        }
    }
}
