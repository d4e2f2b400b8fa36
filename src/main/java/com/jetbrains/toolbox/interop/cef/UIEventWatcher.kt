/*
 * Connects uiGlobalState's event flow to a UIEventCollector bound to one window, so every UI event
 * posted there is applied to that window. run suspends while the collection lasts. Events are
 * handled one at a time, in order, because UIEventCollector's emit does its work directly instead
 * of launching it. An exception thrown from show or hideAndDispose ends run.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxWindow

class UIEventWatcher(
    private val uiGlobalState: UIGlobalState,
    private val window: ToolboxWindow
) {
    suspend fun run() {
        // Each call to run builds a new collector, which holds only the window reference.
        uiGlobalState.events.collect(UIEventCollector(window))
    }

    companion object {
        private val invalidStateMessage = decodeString(55, toXorCharArray(""))

        private fun toXorCharArray(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 15).toChar()
            }
            return charArray
        }

        // XORs each char with the key and a position-dependent value
        private fun decodeString(k: Int, charArray: CharArray): String {
            for (i in charArray.indices) {
                val x: Int = when (i % 7) {
                    0 -> {
                        65
                    }

                    1 -> {
                        98
                    }

                    2 -> {
                        117
                    }

                    3 -> {
                        54
                    }

                    4 -> {
                        12
                    }

                    5 -> {
                        97
                    }

                    else -> {
                        15
                    }
                }
                charArray[i] = (k xor x xor charArray[i].code).toChar()
            }
            return String(charArray).intern()
        }
    }
}
