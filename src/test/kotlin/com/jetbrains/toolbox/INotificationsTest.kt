/*
 * Checks the D-Bus signature that dbus-java's Marshalling derives from the parameter types of
 * INotifications.Notify.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.Marshalling
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class INotificationsTest {
    @Test
    fun `Notify has the signature that the notification service takes`() {
        val notify = INotifications::class.java.methods.single { it.name == "Notify" }
        // In D-Bus type codes, s is a string, u an unsigned 32-bit integer, as a string array,
        // a{sv} a map from string to variant, and i a signed 32-bit integer.
        assertEquals("susssasa{sv}i", Marshalling.getDBusType(notify.genericParameterTypes))
    }
}
