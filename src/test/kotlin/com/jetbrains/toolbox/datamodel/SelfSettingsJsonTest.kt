package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// SettingsManagerImpl cannot be built here: its string table is empty, so the class fails when it
// is loaded. This test writes and reads the settings the way it does, with SelfSettings' own JSON
// configurations.
class SelfSettingsJsonTest {
    @Test
    fun `settings written to disk read back the same, and an empty file gives the defaults`() {
        val settings = SelfSettings(
            autostart = false,
            installLocation = "/opt/tools",
            channelHistory = 3,
            proxy = ProxySettings(ProxyType.HTTP, true, "proxy.local", "", 3128, ProxyAuthSettings("me")),
            ui = UISettings(language = Language.German, hotkey = "ctrl shift A"),
            network = NetworkSettings(KeystoreSettings("/tmp/cacerts", "secret")),
            ordering = OrderingSettings(local = listOf(ApplicationIdAndChannel("IDEA-U", "ch-0"))),
        ).setProjectDefaultOpenItem("/home/me/project", ApplicationIdAndChannel("IDEA-U", "ch-0"))

        val text = SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), settings)
        val read = SelfSettings.parser.decodeFromString(SelfSettings.serializer(), text)

        assertEquals(settings, read)
        assertEquals(ApplicationIdAndChannel("IDEA-U", "ch-0"), read.getDefaultOpenItem("/home/me/project"))
        assertEquals("/opt/tools", read.getApplicationInstallDirectory())
        // What SettingsManagerImpl falls back to for a section it cannot read.
        assertEquals(SelfSettings(), SelfSettings.parser.decodeFromJsonElement(SelfSettings.serializer(), JsonObject(emptyMap())))
    }
}
