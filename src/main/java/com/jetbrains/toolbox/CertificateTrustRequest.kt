package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * A server certificate that nothing trusts yet, put to the user: accepting it adds it to the keystore.
 */
@Serializable
data class CertificateTrustRequest(
    val alias: String,
    val subject: String,
    val issuer: String,
    val notBefore: String,
    val notAfter: String,
    val fingerprint: String,
)
