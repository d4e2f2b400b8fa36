/*
 * Waits for one ActionProgress to finish and checks its final error. If the error is a non-empty
 * message, it shows that message as an update-error snackbar. When the snackbar call returns true,
 * it schedules an application list refresh, marked as a user request. The handler keeps only its
 * three collaborators and no state of its own, and ProgressFlowCollector builds a fresh one for
 * each emitted progress.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SnackbarInfo
import compose.SnackbarManagerImpl

class ProgressErrorHandler(
    private val progress: ActionProgress,
    private val snackbarManager: SnackbarManagerImpl,
    private val applicationManager: ApplicationManagerImpl
) {
    suspend fun handle() {
        // Suspends until the progress is finished, so the error read below is the final state and
        // not an intermediate one.
        progress.awaitFinish()

        val errorMessage = progress.state.value.error
        // Null and empty errors are both treated as success and produce no snackbar.
        if (!errorMessage.isNullOrEmpty()) {
            val info = SnackbarInfo.updateError(errorMessage)
            // The result is compared with true, so any other result skips the refresh.
            if (snackbarManager.showSnackbar(info) == true) {
                applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
            }
        }
    }

    companion object {
        private val invalidStateMessage = decodeString(115, toXorCharArray(""))

        private fun toXorCharArray(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 88).toChar()
            }
            return charArray
        }

        // XORs each char with the key and a position-dependent value
        private fun decodeString(k: Int, charArray: CharArray): String {
            for (i in charArray.indices) {
                val x: Int = when (i % 7) {
                    0 -> {
                        72
                    }

                    1 -> {
                        70
                    }

                    2 -> {
                        113
                    }

                    3 -> {
                        77
                    }

                    4 -> {
                        99
                    }

                    5 -> {
                        3
                    }

                    else -> {
                        88
                    }
                }
                charArray[i] = (k xor x xor charArray[i].code).toChar()
            }
            return String(charArray).intern()
        }
    }
}
