/*
 * Turns an organization invitation link into a config suggestion for the user. handle takes the
 * config parameter out of the raw query, URL-decodes it, decodes it as base64url and parses the
 * result. A bad link ends with an error message. An invitation to the server that the machine
 * already uses is ignored. Any other invitation is emitted on the signal behind
 * candidateUserConfig.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.Signal
import com.jetbrains.toolbox.Slot
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import org.tinylog.kotlin.Logger

/**
 * Handles the invitation links of a Toolbox Enterprise organization. A link carries the machine config
 * (`.../enterprise/join?config=<config file, base64url>`); it is offered to the user through
 * [candidateUserConfig], and stored by [EnterpriseConfigManagerImpl.acceptConfigFromLink] once accepted.
 */
class EnterpriseInvitationManagerImpl(
    private val settingsManager: SettingsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val notifications: Notifications,
) : ProtocolHandler {
    /**
     * Only handle emits on this signal; listeners see it through candidateUserConfig.
     */
    private val emitCandidateUserConfig = Signal<ToolboxEnterpriseMachineConfigSuggestion>()

    /** A config from an invitation link, waiting for the user to accept it. */
    val candidateUserConfig: Slot<ToolboxEnterpriseMachineConfigSuggestion>
        get() = emitCandidateUserConfig.slot

    override fun canHandle(uri: URI): Boolean = uri.path?.startsWith(JOIN_PATH) == true

    override suspend fun handle(uri: URI) {
        // Takes the first config pair of the raw query: `a=1&config=eyJ9` gives `eyJ9`. A bare
        // `config` with no '=' splits into one part and is skipped, and a link with no query gives
        // null.
        val encoded = uri.rawQuery?.split('&')
            ?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it.size == 2 && it[0] == CONFIG_PARAMETER }
            ?.let { URLDecoder.decode(it[1], Charsets.UTF_8) }
        val suggestion = try {
            requireNotNull(encoded) { "the link carries no config" }
            // The '=' padding is trimmed, so padded and unpadded links decode the same way.
            val rawBytes = Base64.getUrlDecoder().decode(encoded.trimEnd('='))
            ToolboxEnterpriseMachineConfigSuggestion(TbeMachineConfigFactory.fromBytes(rawBytes), rawBytes)
        } catch (e: Exception) {
            Logger.warn(e, "Invalid organization invitation link: ${e.message}")
            notifications.showErrorMessage("The organization invitation link is not valid")
            // Any failure, including the missing config from requireNotNull, ends handling here
            // once the error is shown.
            return
        }
        val current = enterpriseConfigManager.solidConfig.value
        // With no current config the left side is null, so the link is offered unless its url is
        // null too.
        if (current?.tbeServerUrl == suggestion.config.tbeServerUrl) {
            Logger.info("Invitation to ${suggestion.config.tbeServerUrl}: the machine is already a member")
            return
        }
        Logger.info("Invitation to join ${suggestion.config.companyName} at ${suggestion.config.tbeServerUrl}")
        emitCandidateUserConfig(suggestion)
    }

    private companion object {
        const val JOIN_PATH = "/enterprise/join"
        const val CONFIG_PARAMETER = "config"
    }
}
