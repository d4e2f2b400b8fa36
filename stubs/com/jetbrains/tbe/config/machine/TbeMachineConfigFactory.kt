// Stand-in for the maker's Toolbox Enterprise machine-config library (not available here). It reads its own
// format: a JSON object {"tbeServerUrl": "...", "companyName": "...", "companyLogoUrl": "..." (optional),
// "httpsTrustStore": ["-----BEGIN CERTIFICATE-----...", ...] (optional, PEM)}.
package com.jetbrains.tbe.config.machine

import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object TbeMachineConfigFactory {
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class ConfigFile(
        val tbeServerUrl: String,
        val companyName: String = "",
        val companyLogoUrl: String? = null,
        val httpsTrustStore: List<String> = emptyList(),
    )

    private class ParsedConfig(
        override val companyName: String,
        override val companyLogoUrl: String?,
        override val httpsTrustStore: List<X509Certificate>,
        override val tbeServerUrl: String,
    ) : TbeMachineConfig

    /** Reads the config file at [path]; throws when it is missing or not a valid config. */
    fun fromConfigLocation(path: Path): TbeMachineConfig = fromBytes(Files.readAllBytes(path))

    /** Parses a config from its file contents; throws when they are not a valid config. */
    fun fromBytes(bytes: ByteArray): TbeMachineConfig {
        val file = json.decodeFromString(ConfigFile.serializer(), bytes.toString(Charsets.UTF_8))
        require(file.tbeServerUrl.startsWith("http://") || file.tbeServerUrl.startsWith("https://")) {
            "tbeServerUrl is not an http(s) url: ${file.tbeServerUrl}"
        }
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val certificates = file.httpsTrustStore.map {
            certificateFactory.generateCertificate(ByteArrayInputStream(it.toByteArray())) as X509Certificate
        }
        return ParsedConfig(file.companyName, file.companyLogoUrl, certificates, file.tbeServerUrl.trimEnd('/'))
    }
}
