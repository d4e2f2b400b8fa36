package com.jetbrains.toolbox.datamodel

import java.net.URI
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** The signed-in user's profile, as a Space server answers it. */
@Serializable
data class SpaceProfileDetails(
    val username: String,
    val name: Name = Name(),
) {
    /**
     * Both names default to empty, so an answer that lacks either one still decodes.
     */
    @Serializable
    data class Name(val firstName: String = "", val lastName: String = "")
}

/** The organization of a Space server, as the server answers it. */
@Serializable
data class SpaceOrganizationDetails(
    val name: String,
    val logoId: String? = null,
)

/** The Space servers that the user has connected. */
interface SpaceService {
    /**
     * Holds the current list of connected servers; collectors get each new list as it replaces the
     * previous one.
     */
    val serviceInstances: StateFlow<List<SpaceServiceInstance>>
}

/** One connected Space server. */
data class SpaceServiceInstance(override val instanceUrl: String) : ServiceInstance {
    /** Host name of the server, which its repositories' clone URLs end in. */
    val domain: String
        get() = runCatching { URI(instanceUrl).host }.getOrNull() ?: instanceUrl
}
