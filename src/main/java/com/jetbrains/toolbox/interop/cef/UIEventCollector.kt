/*
 * Reacts to UI events from a flow by acting on one ToolboxWindow: showing it, hiding and disposing
 * it, or switching its navigator to the Services tab. Events that match none of the checks fall
 * through and are ignored. Only the tab switch is wrapped in error handling, where a failure is
 * logged and swallowed so collection keeps running. Exceptions from show or hideAndDispose
 * propagate out of emit and end the collecting flow.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.demo.ToolboxWindow
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

class UIEventCollector(private val window: ToolboxWindow) : FlowCollector<UIEvent> {
    override suspend fun emit(value: UIEvent) {
        // A null guard ends handling right after a matched event
        val guard = ApplicationHandler.sharedText
        if (value == UIEvent.showWindow) {
            window.show()
            if (guard == null) {
                return
            }
        }
        // When the guard is non-null, a handled showWindow event does not return and goes on
        // through this check and the next one.
        if (value == UIEvent.hideAndDisposeWindow) {
            window.hideAndDispose()
            if (guard == null) {
                return
            }
        }
        if (value == UIEvent.switchToServicesTab) {
            // Throwable is caught rather than only Exception, so errors raised by changeTab are
            // logged as well.
            try {
                window.navigator.changeTab(Tab.Services)
            } catch (t: Throwable) {
                // Logs the throwable with the companion's preset message, then emit returns
                // normally.
                Logger.error(t, invalidStateMessage)
            }
        }
    }

    companion object {
        private val invalidStateMessage = decodeString(87, toXorCharArray(""))

        private fun toXorCharArray(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 121).toChar()
            }
            return charArray
        }

        // XORs each char with the key and a position-dependent value
        private fun decodeString(k: Int, charArray: CharArray): String {
            for (i in charArray.indices) {
                val x: Int = when (i % 7) {
                    0 -> {
                        109
                    }

                    1 -> {
                        86
                    }

                    2 -> {
                        34
                    }

                    3 -> {
                        121
                    }

                    4 -> {
                        40
                    }

                    5 -> {
                        47
                    }

                    else -> {
                        121
                    }
                }
                charArray[i] = (k xor x xor charArray[i].code).toChar()
            }
            return String(charArray).intern()
        }
    }
}
