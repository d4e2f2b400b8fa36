/*
 * Declares the single suspending call that shows a snackbar and waits for the user's answer.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.SnackbarInfo

/** Shows a short message in the window; answers true when the user takes its action. */
interface SnackbarManager {
    suspend fun showSnackbar(info: SnackbarInfo): Boolean?
}
