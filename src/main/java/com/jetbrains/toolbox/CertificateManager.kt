package com.jetbrains.toolbox

/**
 * Source of the TLS setup (socket factory and trust manager) that the download sessions use.
 */
interface CertificateManager {
    /** The current TLS setup, or null while none is built (the JVM defaults then apply). */
    fun currentContext(): CertificateManagerContext?
}
