/*
 * Models the signed-in accounts of three providers as one sealed, JSON-serializable type whose
 * subclasses are told apart by a "provider" field (jba, space, enterprise). Each subclass derives
 * expired and willExpire through the shared helpers here, from when its refresh token was last
 * refreshed and its lifetime. As a result, all providers follow one timing rule. A Toolbox
 * Enterprise account can also be built from the server's user-details JSON.
 */
package com.jetbrains.toolbox.accounts

import java.time.Instant
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * A signed-in account of one of the providers. Its tokens live in the keychain; the account itself is kept
 * in the accounts file. [expired] and [willExpire] come from the lifetime of the refresh token.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@kotlinx.serialization.json.JsonClassDiscriminator("provider")
sealed interface Account {
    val id: String

    /** The refresh token is no longer valid: the user has to log in again. */
    val expired: Boolean

    /** The refresh token runs out soon: it is time to refresh it (an expired one cannot be refreshed). */
    val willExpire: Boolean
}

/** Seconds of refresh-token lifetime left; null when the server gave no lifetime. */
internal fun refreshSecondsLeft(lastRefreshedAt: Long?, refreshExpiresIn: Long?): Long? {
    // Both values are needed; an account stored without them yields null, which makes it neither
    // expired nor due for refresh.
    if (lastRefreshedAt == null || refreshExpiresIn == null) return null
    // Example: refreshed at second 1000 with a lifetime of 3600, at second 2000 there are 2600
    // seconds left; a negative result means the time has passed.
    return lastRefreshedAt + refreshExpiresIn - Instant.now().epochSecond
}

/**
 * Zero seconds left already counts as expired.
 */
internal fun isRefreshExpired(lastRefreshedAt: Long?, refreshExpiresIn: Long?): Boolean =
    refreshSecondsLeft(lastRefreshedAt, refreshExpiresIn)?.let { it <= 0 } ?: false

/** Refresh when less than half of the lifetime, or less than a minute, is left. */
internal fun isRefreshDue(lastRefreshedAt: Long?, refreshExpiresIn: Long?): Boolean {
    val left = refreshSecondsLeft(lastRefreshedAt, refreshExpiresIn) ?: return false
    // Example: with a 3600 lifetime the threshold is 1800, so 1600 left is due and 2600 is not;
    // with a 100 lifetime the 60-second floor wins. An expired token is never due. The !! cannot
    // throw, since a non-null left requires a non-null lifetime.
    return left > 0 && left < maxOf(refreshExpiresIn!! / 2, 60L)
}

@Serializable
@SerialName("jba")
data class JetBrainsAccount(
    override val id: String,
    val type: String,
    val jbaLogin: String? = null,
    val email: String,
    val userName: String,
    val lastRefreshedAtSeconds: Long? = null,
    val refreshExpiresInSeconds: Long? = null,
) : Account {
    override val expired: Boolean get() = isRefreshExpired(lastRefreshedAtSeconds, refreshExpiresInSeconds)
    override val willExpire: Boolean get() = isRefreshDue(lastRefreshedAtSeconds, refreshExpiresInSeconds)
}

@Serializable
@SerialName("space")
data class SpaceAccount(
    val firstName: String,
    val lastName: String,
    val username: String,
    val organizationName: String,
    val organizationLogoUrl: String? = null,
    val instanceUrl: String,
    val lastRefreshedAt: Long? = null,
    val refreshExpiresIn: Long? = null,
    // One user name can sign in to several organizations, so the instance is part of the id.
    override val id: String = "$username@$instanceUrl",
) : Account {
    override val expired: Boolean get() = isRefreshExpired(lastRefreshedAt, refreshExpiresIn)
    override val willExpire: Boolean get() = isRefreshDue(lastRefreshedAt, refreshExpiresIn)
}

@Serializable
@SerialName("enterprise")
data class ToolboxEnterpriseAccount(
    override val id: String,
    val fullName: String,
    val email: String,
    val tbeServerUrl: String,
    val lastRefreshedAt: Long? = null,
    val refreshExpiresIn: Long? = null,
) : Account {
    override val expired: Boolean get() = isRefreshExpired(lastRefreshedAt, refreshExpiresIn)
    override val willExpire: Boolean get() = isRefreshDue(lastRefreshedAt, refreshExpiresIn)

    companion object {
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** Builds the account from the server's user-details answer (a JSON object with id, email and name). */
        fun fromUserDetails(userDetails: String, tbeServerUrl: String): ToolboxEnterpriseAccount {
            // Invalid JSON, or JSON that is not an object, throws here before any field is read.
            val details = json.parseToJsonElement(userDetails).jsonObject
            // Returns the value of the first listed name that holds a JSON string; numbers,
            // booleans and nested values are skipped, so a numeric id counts as missing.
            fun field(vararg names: String): String? =
                names.firstNotNullOfOrNull { (details[it] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            val id = field("id") ?: error("User details from $tbeServerUrl carry no id")
            val email = field("email") ?: ""
            return ToolboxEnterpriseAccount(
                id = id,
                fullName = field("fullName", "name") ?: email,
                email = email,
                tbeServerUrl = tbeServerUrl,
            )
        }
    }
}

/** Contents of the accounts file. */
@Serializable
data class AccountsJson(val accounts: List<Account> = emptyList())
