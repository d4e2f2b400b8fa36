/*
 * Subscribes to the progress flow of progressManager and sends every emitted progress through
 * ProgressFlowCollector. That collector starts error handling for each progress in uiGlobalState's
 * scope. run suspends for as long as the collection lasts, so its lifetime is set by the coroutine
 * that calls it. Cancelling that coroutine stops the watch. Handlers that were already launched
 * belong to uiGlobalState's scope and are not cancelled with it.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.UIGlobalState
import compose.SnackbarManagerImpl

class ProgressWatcher(
    private val progressManager: ProgressManager,
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManagerImpl,
    private val applicationManager: ApplicationManagerImpl
) {
    suspend fun run() {
        // One collector instance serves the whole collection. It holds only references to the
        // shared collaborators, so reusing it across emissions carries no per-progress state.
        progressManager.progresses.collect(
            ProgressFlowCollector(
                uiGlobalState,
                snackbarManager,
                applicationManager
            )
        )
    }

    companion object {
        private val invalidStateMessage = decodeString(109, toXorCharArray(""))

        private fun toXorCharArray(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 92).toChar()
            }
            return charArray
        }

        // XORs each char with the key and a position-dependent value
        private fun decodeString(x: Int, charArray: CharArray): String {
            for (i in charArray.indices) {
                val y: Int = when (i % 7) {
                    0 -> {
                        30
                    }

                    1 -> {
                        82
                    }

                    2 -> {
                        7
                    }

                    3 -> {
                        42
                    }

                    4 -> {
                        48
                    }

                    5 -> {
                        34
                    }

                    else -> {
                        92
                    }
                }
                charArray[i] = (x xor y xor charArray[i].code).toChar()
            }
            return String(charArray).intern()
        }
    }
}
