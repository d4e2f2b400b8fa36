/*
 * Bundles an SSL socket factory with the custom trust manager, and compares and hashes both fields
 * so two contexts built from the same pair count as equal.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

internal data class Context(
    val socketFactory: SSLSocketFactory,
    val trustManager: CustomTrustManager
) {
    override fun hashCode(): Int {
        // Combines the two hashes as socketFactory * 31 + trustManager, consistent with equals,
        // which checks the same two fields.
        return socketFactory.hashCode() * 31 + trustManager.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Context) {
            return false
        }

        if (this.socketFactory != other.socketFactory) {
            return false
        }
        if (this.trustManager != other.trustManager) {
            return false
        }
        return true
    }
}
