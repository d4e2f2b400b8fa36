/*
 * Builds the Space instances from the logged-in Space accounts, one instance for each distinct
 * server address, and keeps that list up to date eagerly in the service's scope. Connecting
 * verifies the address and then starts a login there. Disconnecting logs out every account on that
 * address.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Space servers: an instance for each Space account; connecting one verifies its address and logs in there. */
class SpaceServiceImpl(
    private val spaceAccountProvider: SpaceAccountProvider,
    private val spaceInstanceVerifier: SpaceInstanceVerifier,
) : ServiceImpl<SpaceServiceInstance>(SPACE, false), SpaceService {

    override val serviceInstances: StateFlow<List<SpaceServiceInstance>> = spaceAccountProvider.accounts
        .map { accounts -> accounts.map { it.instanceUrl }.distinct().map { SpaceServiceInstance(it) } }
        .stateIn(this, SharingStarted.Eagerly, listOf())

    override val requiresLogin get() = true

    override suspend fun connect(config: ServiceConfig) {
        // A config meant for another service is ignored without any message.
        if (config !is SpaceServiceConfig) return
        spaceAccountProvider.initiateLogin(spaceInstanceVerifier.verify(config.instanceUrl))
    }

    override suspend fun disconnect(instanceId: String) {
        // Treats instanceId as a server address and logs out each account whose address equals it;
        // when no account matches, nothing happens.
        spaceAccountProvider.accounts.value.filter { it.instanceUrl == instanceId }.forEach {
            spaceAccountProvider.logout(it.id)
        }
    }

    /** The address of the Space server to connect. */
    data class SpaceServiceConfig(val instanceUrl: String) : ServiceConfig

    companion object {
        const val SPACE = "space"
    }
}
