/*
 * Names each trigger of a refresh of the application list.
 */
package com.jetbrains.toolbox

/**
 * Why the application list is refreshed. [Force] reloads the remote feeds even when a refresh
 * ran a moment ago; the others may reuse a recent one.
 */
enum class ModelUpdateReason {
    USER_REQUEST,
    SCHEDULED_UPDATE,
    INSTALL_VIA_LINK,
    WINDOW_SHOWN,
    CHANNEL_SETTINGS_UPDATED,
    Force,
}
