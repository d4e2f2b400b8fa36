/*
 * Checks that SignatureManager.consumeAndVerify refuses feed data that is not a proper CMS signed
 * message. A throwaway RSA key signs a self-signed root certificate, and the encoded certificate
 * constructs SignatureManager. signed() wraps a small JSON feed in signed messages, with or
 * without a signer and with or without the certificate embedded. Each refusal surfaces as
 * IllegalStateException. The consume callback records whether the content was read before the
 * refusal.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

// A feed signature is a CMS signed message (made here with Bouncy Castle). A message that verifies cannot be shown
// to pass: the names of the allowed signature algorithms are hidden strings of the first commit, so every signer is
// refused at the algorithm check. What is tested are the refusals that come before it.
class SignatureManagerTest {
    private val keys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * Self-signed, because issuer and subject are the same name and its own key signs it; it is
     * valid from a minute ago for one hour, which covers the test run.
     */
    private val root: X509Certificate = X500Name("CN=Test Root").let { name ->
        JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(System.currentTimeMillis() - 60_000),
                Date(System.currentTimeMillis() + 3_600_000), name, keys.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)))
    }

    /**
     * generate(..., true) encapsulates the content in the message, so the feed can be read from
     * the signed data itself.
     */
    private fun signed(withSigner: Boolean, withCertificate: Boolean): ByteArray = CMSSignedDataGenerator().apply {
        // The signer info refers to root as its certificate, but root enters the message only when
        // withCertificate is set.
        if (withSigner) addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private), root))
        if (withCertificate) addCertificates(JcaCertStore(listOf(root)))
    }.generate(CMSProcessableByteArray("{\"feed\":[]}".toByteArray()), true).encoded

    @Test
    fun `data that is not a signed message, or whose signer is missing, is refused`() {
        val manager = SignatureManager(ByteArrayInputStream(root.encoded))
        var consumed = ""
        // Plain JSON does not parse as a CMS message, so it fails before the callback runs, and
        // the exception carries the parse failure as its cause.
        val notSigned = assertThrows(IllegalStateException::class.java) {
            manager.consumeAndVerify(ByteArrayInputStream("{\"feed\":[]}".toByteArray())) { consumed = String(it.readBytes()) }
        }
        assertEquals(true, notSigned.cause != null)
        assertEquals("", consumed)

        // no signer at all: the content is read, then refused
        assertThrows(IllegalStateException::class.java) {
            manager.consumeAndVerify(ByteArrayInputStream(signed(withSigner = false, withCertificate = true))) { consumed = String(it.readBytes()) }
        }
        // The callback ran, so the content is handed over before the missing signer is noticed.
        assertEquals("{\"feed\":[]}", consumed)

        // a signer whose certificate the message does not carry
        val noCertificate = assertThrows(IllegalStateException::class.java) {
            // This time a signer exists, but the message holds no certificate matching it.
            manager.consumeAndVerify(ByteArrayInputStream(signed(withSigner = true, withCertificate = false))) { it.readBytes() }
        }
        assertEquals(true, noCertificate.message!!.endsWith("0"))
    }
}
