/*
 * Names the three requests that travel through UIGlobalState.events to the window.
 */
package com.jetbrains.toolbox

/** Requests to the window, see [UIGlobalState.events]. */
@Suppress("EnumEntryName")
enum class UIEvent {
    showWindow,
    hideAndDisposeWindow,
    switchToServicesTab,
}
