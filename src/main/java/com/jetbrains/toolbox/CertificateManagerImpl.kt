/*
 * Builds the TLS trust setup and keeps it current. setupTrustManager merges platform-trusted
 * certificates, certificates from system keystores on macOS and Windows, a user-configured
 * keystore file and enterprise trust-store entries into a CustomTrustManager, then publishes an
 * SSL socket factory and that trust manager together as one volatile Context. The rebuild runs at
 * construction and again whenever keystore settings or enterprise config change.
 * addPendingCertificate filters an unknown certificate, stores it under a derived alias and emits
 * a prompt; acceptCertificate then either remembers the rejection or writes the certificate into a
 * keystore file and rebuilds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.KeystoreSettings
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.util.fingerprint
import com.jetbrains.toolbox.util.onChange
import com.jetbrains.toolbox.util.sha256
import compose.components.ifNullOrEmpty
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.tinylog.kotlin.Logger

class CertificateManagerImpl(
  private val settingsManager: SettingsManagerImpl,
  private val enterpriseManager: EnterpriseConfigManager,
) : CertificateManager {

  /**
   * Written only by setupTrustManager and read by currentContext and isKnownCertificate, possibly
   * on other threads. It is replaced as a whole, so readers see either the old pair or the new
   * one. It stays null until the first successful setup.
   */
  @Volatile
  private var context: Context? = null

  /**
   * Holds certificates waiting for a user decision, keyed by the alias from addPendingCertificate.
   * acceptCertificate removes each entry when that decision arrives.
   */
  private val pendingCertificates = mutableMapOf<String, X509Certificate>()
  /**
   * Holds hex SHA-256 hashes of the DER encoding, so a rejected certificate is not prompted again.
   * The set lives in memory only.
   */
  private val rejectedCertificates = mutableSetOf<String>()

  init {
    // Runs the initial build in the settings manager's scope. currentContext returns null until it
    // finishes.
    settingsManager.launch { setupTrustManager() }
    settingsManager.launch {
      // since the trust manager is recreated every time, we only need to care if the keystore settings are changed
      onChange(settingsManager.settings) { old, new ->
        if (old.network.keystore != new.network.keystore) {
          setupTrustManager()
        }
      }
    }

    enterpriseManager.launch {
      // Enterprise trust-store entries feed into the builder, so any config change triggers a
      // rebuild.
      onChange(enterpriseManager.solidConfig) { old, new ->
        if (old != new) {
          setupTrustManager()
        }
      }
    }
  }

  private val emitUntrustedCertificatePrompt = Signal<CertificateTrustRequest>()

  /**
   * Wraps the current pair in a new CertificateManagerContext on each call, or returns null before
   * the first successful setup.
   */
  override fun currentContext(): CertificateManagerContext? = context?.let {
    CertificateManagerContext(it.socketFactory, it.trustManager)
  }


  /**
   * As a Kotlin object, its table is built on first access, which happens inside
   * setupTrustManager. Code looks entries up by fixed index.
   */
  private object SetupStrings {
    private val keys = intArrayOf(89, 109, 1, 41, 22, 105, 72)
    val strings: Array<String> = mutableListOf<String>().also {
      unpackStrings("", 28, 99, 0x48, keys, it)
      unpackStrings("", 19, 85, 0x48, keys, it)
    }.toTypedArray()
  }

  /**
   * runInterruptible moves the blocking keystore I/O off the caller. On any failure the error is
   * logged and the previous context stays in use.
   */
  private suspend fun setupTrustManager() = runInterruptible {
    try {
      val builder = HandshakeCertificates.Builder()

      builder.addPlatformTrustedCertificates()

      // Each OS keystore is loaded inside its own try, so a failure in one store does not stop the
      // others or the rest of the build.
      if (OS.isMac) {
        try {
          val keystore = KeyStore.getInstance(SetupStrings.strings[7])
          keystore.load(null, null)
          addCertificatesFromKeystore(builder, keystore, SetupStrings.strings[4])
        } catch (e: Throwable) {
          Logger.error(SetupStrings.strings[11] + e.message)
        }
      }

      if (OS.isWindows) {
        try {
          val keystore = KeyStore.getInstance(
            SetupStrings.strings[17], SetupStrings.strings[20]
          )
          keystore.load(null, null)
          addCertificatesFromKeystore(builder, keystore, SetupStrings.strings[14])
        } catch (e: Throwable) {
          Logger.error(SetupStrings.strings[16] + e.message)
        }

        try {
          val keystore = KeyStore.getInstance(
            SetupStrings.strings[15],
            SetupStrings.strings[10]
          )
          keystore.load(null, null)
          addCertificatesFromKeystore(builder, keystore, SetupStrings.strings[18])
        } catch (e: Throwable) {
          Logger.error(SetupStrings.strings[5] + e.message)
        }
      }

      val settings = settingsManager.settings.value

      // The file is read only when a location is set and the file exists. Otherwise this step is
      // skipped without logging.
      settings.network.keystore?.location?.takeIf { it.isNotEmpty() }?.let {
        File(it).takeIf { it.exists() }?.let { keystoreFile ->
          Logger.warn(SetupStrings.strings[8] + keystoreFile)
          val password = settings.network.keystore?.password ?: ""
          try {
            val keystore = KeyStore.getInstance(keystoreFile, password.toCharArray())
            addCertificatesFromKeystore(builder, keystore, SetupStrings.strings[2])
          } catch (e: Throwable) {
            Logger.error(e, SetupStrings.strings[0])
          }
        }
      }

      enterpriseManager.solidConfig.value?.let { config ->
        config.httpsTrustStore?.forEach {
          builder.addTrustedCertificate(it)
        }
      }

      val trustManager = CustomTrustManager(builder.build().trustManager, this)

      // Built with no key and no certificate, so no client certificate is offered.
      val keyManager = TlsUtil.newKeyManager(null, null)

      val sslContext = SSLContext.getInstance(
        SetupStrings.strings[3]
      )

      sslContext.init(
        arrayOf(keyManager),
        arrayOf<TrustManager>(trustManager),
        SecureRandom()
      )

      val socketFactory = sslContext.socketFactory

      // Assigned only after every step above has succeeded.
      context = Context(socketFactory, trustManager)
    } catch (e: Throwable) {
      Logger.error(e, SetupStrings.strings[0])
    }
  }

  private fun addCertificatesFromKeystore(
    builder: HandshakeCertificates.Builder,
    trustedCertificates: KeyStore,
    type: String
  ) {
    // Counts only valid X509 certificates that were actually added.
    var count = 0

    trustedCertificates.aliases().iterator().forEach {

      val certificate = trustedCertificates.getCertificate(it)

      if (certificate is X509Certificate) {

        try {
          // checkValidity throws for expired or not-yet-valid certificates. Those are logged at
          // debug level and skipped.
          certificate.checkValidity()
          val subjectDN = certificate.subjectDN
          Logger.trace(strings[31] + type + strings[12] + it + strings[19] + subjectDN + "")
          builder.addTrustedCertificate(certificate)
          count++
          return@forEach
        } catch (e: Throwable) {
          val subjectDN = certificate.subjectDN
          Logger.debug(strings[35] + it + strings[1] + subjectDN + strings[27] + e.message)
          return@forEach
        }

      }
      // Reached only when the entry is not an X509Certificate, which includes a null entry.
      Logger.error(strings[4] + it + strings[22])
    }

    Logger.info(strings[32] + count + " " + type + strings[37])
  }

  suspend fun acceptCertificate(alias: String, accept: Boolean) {
    // If the alias is unknown or was already answered, the call logs an error and returns.
    val cert = pendingCertificates.remove(alias) ?: run {
      Logger.error(strings[34] + alias)
      return
    }

    if (!accept) {
      rejectedCertificates += cert.encoded.sha256().toHex()
      Logger.info(strings[11] + alias + strings[39])
      return
    }

    try {
      Logger.info(strings[24] + alias + strings[25] + cert)
      val settings = settingsManager.settings.value
      val path = settings.network.keystore?.location ?: ""

      // Falls back to a file in the settings directory when the location is empty or missing.
      // Settings are updated to point there, keeping a non-empty password or else using a table
      // default.
      val cacertsPath = File(path).takeIf { path.isNotEmpty() && it.exists() } ?: run {
        val settingsFile = settingsManager.settingsFile
        (settingsFile.parentFile / strings[5]).also { keystoreFile ->
          settingsManager.settings.update {
            it.copy(
              network = it.network.copy(
                keystore = KeystoreSettings(
                  keystoreFile.absolutePath,
                  it.network.keystore?.password.ifNullOrEmpty(strings[14])
                )
              )
            )
          }
        }
      }
      // Read again after the update, so the fallback password is the one used.
      val pass = settingsManager.settings.value.network.keystore?.password ?: ""

      val passwordProtection = pass.toCharArray()
      // If the file does not exist yet, an empty store is created instead of being loaded.
      val trustStore = if (cacertsPath.exists()) {
        KeyStore.getInstance(cacertsPath, passwordProtection)
      } else {
        KeyStore.getInstance(strings[23]).also { it.load(null, passwordProtection) }
      }
      trustStore.setCertificateEntry(alias, cert)

      // Overwrites the whole file with the store, including the new entry.
      FileOutputStream(cacertsPath).use { trustStore.store(it, passwordProtection) }

      // Rebuilds so the accepted certificate is trusted immediately.
      setupTrustManager()
    } catch (e: Throwable) {
      Logger.warn(e, strings[21] + alias)
    }
  }

  /**
   * Checks the accepted issuers of the current context's inner trust manager, and returns false
   * when there is no context.
   */
  fun isKnownCertificate(certificate: X509Certificate) =
    this.context?.trustManager?.trustManager?.acceptedIssuers?.contains(certificate) ?: false

  suspend fun addPendingCertificate(certificate: X509Certificate) {
    val hash = certificate.encoded.sha256()
    val hashHex = hash.toHex()
    // A certificate the user already rejected is ignored without logging.
    if (hashHex in rejectedCertificates) return

    val now = Instant.now()
    if (certificate.notAfter.toInstant().isBefore(now) || certificate.notBefore.toInstant().isAfter(now)) {
      Logger.info(strings[17] + certificate.subjectDN.name + strings[20] + certificate.notBefore + strings[28] + certificate.notAfter)
      return // invalid, do not emit signal
    }

    // The alias is the cleaned, lowercased subject name cut to 7 characters plus the first 8 hex
    // characters of the hash. For example, a hash starting "3fa9c01b" gives the suffix "3fa9c01b".
    // The same certificate always yields the same alias, so adding it again replaces the map
    // entry.
    val alias = Regex(strings[3]).replace(certificate.subjectDN.name, "").lowercase().take(7) + "" +hashHex.take(8)
    pendingCertificates[alias] = certificate

    Logger.info(strings[8] + alias)

    emitUntrustedCertificatePrompt(
      CertificateTrustRequest(
        alias,
        certificate.subjectDN.name,
        certificate.issuerDN.name,
        certificate.notBefore.toString(),
        certificate.notAfter.toString(),
        hash.fingerprint()
      )
    )
  }

  val onUntrustedCertificatePrompt: Slot<CertificateTrustRequest>
    get() = emitUntrustedCertificatePrompt.slot

  internal class Context(
    val socketFactory: SSLSocketFactory,
    val trustManager: CustomTrustManager
  )

  /**
   * This table is built when the class initializes and is used by the members outside
   * SetupStrings.
   */
  companion object {
    private val stringKeys = intArrayOf(89, 89, 19, 53, 96, 97, 22)
    private val strings: Array<String> = mutableListOf<String>().also {
      unpackStrings("", 39, 49, 0x16, stringKeys, it)
      unpackStrings("", 20, 1, 0x16, stringKeys, it)
    }.toTypedArray()
  }
}

// Splits a packed string table into entries; every entry after the first is preceded by a char holding its length.
private fun unpackStrings(
  packed: String,
  firstLength: Int,
  key: Int,
  mask: Int,
  keys: IntArray,
  into: MutableList<String>
) {
  // Starting at -1 makes the first increment land on 0, because the first chunk has no length
  // prefix. For example, with firstLength 3 and a length char of code 4 at index 3, the chunks are
  // [0,3) and then [4,8).
  var start = -1
  var length = firstLength
  while (true) {
    start++
    into += decodeString(packed.substring(start, start + length), key, mask, keys)
    start += length
    // The loop ends once the position reaches or passes the end of the packed string.
    if (start >= packed.length) break
    length = packed[start].code
  }
}

/**
 * Each char is XORed with key xor keys[i % 7]. A chunk shorter than 2 chars is XORed with mask
 * first, and intern returns the pooled instance of the result.
 */
private fun decodeString(chunk: String, key: Int, mask: Int, keys: IntArray): String {
  val chars = chunk.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor mask).toChar()
  }
  for (i in chars.indices) {
    chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
  }
  return String(chars).intern()
}
