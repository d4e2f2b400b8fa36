/*
 * Verifies CMS signed data against one bundled root certificate while streaming the signed content
 * to a consumer supplied by the caller. consumeAndVerify first hands the content to that consumer.
 * It then checks every signer's signature, using a digest provider it shares with the parser and
 * an algorithm finder limited to a prefix list. Finally it builds a path from each signer
 * certificate to the root through the certificates embedded in the message, and returns the
 * consumer's result only if none of these steps threw.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.tinylog.kotlin.Logger

class SignatureManager(
    trustedRootStream: InputStream = SignatureManager::class.java.classLoader.getResourceAsStream("ÄæßôqúÁþcfÖ¯¬ÃÐáê")
        ?: errorResult("ß\u009eÚAßxê1líwé\u007f)÷Êê:÷ÇàwÑÀÝ\u001c")
) {

    // lazy CA certificate loading
    private val trustedRoot: X509Certificate by lazy {
        // The stream is read only on first access to trustedRoot, during the first signer's trust
        // check; use then closes it, and lazy caches the certificate for later signers and calls.
        trustedRootStream.use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
    }

    /**
     * Callers should treat whatever consume produced as unverified until this returns normally.
     */
    fun <T> consumeAndVerify(data: InputStream, consume: (InputStream) -> T): T {
        val digestProvider = BcDigestCalculatorProvider()
        val cmsSignedDataParser = try {
            CMSSignedDataParser(digestProvider, data)
        } catch (e: Throwable) {
            Logger.warn(e, "¨3!.]*(KÀÚER_PÑÏx:ÝßqàÖ[êÍgÀxZ$.)!T^GÅÌqÖ" + e.message)
            errorResult("¸\u008f?ÍÚ", e)
        }

        // The content must be drained before signerInfos is read, because the streaming parser
        // computes content digests as the content passes through, so consume runs before any
        // check.
        val contentBuffer = cmsSignedDataParser
            .signedContent
            .contentStream
            .use(consume)

        // A single store holds every certificate in the message; it serves both to look up each
        // signer's certificate and as the intermediate set for path building.
        val certStore = JcaCertStoreBuilder()
            .addCertificates(cmsSignedDataParser.certificates)
            .build()

        // convert to X.509 certificates
        val certs = certStore
            .getCertificates(null)
            .map { it as X509Certificate }
            .toSet()

        val whitelistedSignatureAlgorithmIdentifierFinder = WhitelistedSignatureAlgorithmIdentifierFinder()

        // Rejecting an empty signer list stops the loop from checking nothing and returning
        // unsigned content.
        val cmsSignerInfosEnumerate = cmsSignedDataParser.signerInfos.toList().apply {
            if (isEmpty()) {
                throw IllegalStateException("é©â1-_RIÀZ&\\G¤KÌjq^0")
            }
        }

        // verify each of the signers
        cmsSignerInfosEnumerate.forEachIndexed { index, signerInfo ->
            val cert = certStore
                .getCertificates(JcaX509CertSelectorConverter().getCertSelector(signerInfo.sid) )
                .firstOrNull() ?: throw IllegalStateException("éõ×(Z.<ÝAà¦VQÜßqêâ^å_Rk\u008aûí^SÇÛnÓ«ÚO a" + index)
            val verifier = JcaSignerInfoVerifierBuilder(digestProvider)
                .apply { setSignatureAlgorithmFinder(whitelistedSignatureAlgorithmIdentifierFinder) }
                .build(cert as X509Certificate)
            // A failing signer aborts the whole call, and the message reports that signer's
            // position in the list.
            if (!signerInfo.verify(verifier)) {
                throw IllegalStateException("éõ\u008b\u007f\u009b\u0089 ½W3+NÂÙ\u0004ÙE5ðç1«!?Ã-ºÊIê:\u001dÚ]äþPÛéÊ­\u0014Y{¯¿ \u0084%ÞuÄø]óA!l1" + index)
            }

            // verify the signer's certificate trust
            verifyCertificate(cert, setOf(trustedRoot), certs)
        }

        // it's okay, no exceptions so far
        return contentBuffer
    }
    /**
     * The returned result is ignored by the caller; a path that cannot be built makes build throw,
     * and that exception propagates.
     */
    private fun verifyCertificate(cert: X509Certificate, trustedRootCerts: Set<X509Certificate>, intermediateCerts: Set<X509Certificate>): PKIXCertPathBuilderResult {
        val selector = X509CertSelector()
        // Fixing the target certificate forces the path to end at exactly this signer certificate.
        selector.certificate = cert

        // configure the PKIX certificate builder algorithm parameters
        val pkixParams = PKIXBuilderParameters(trustedRootCerts.map { TrustAnchor(it, null) }.toSet(), selector)

        // Disable CRL checks
        pkixParams.isRevocationEnabled = false

        // Specify a list of intermediate certificates
        val intermediateCertStore = CertStore.getInstance("Ë~O¿", CollectionCertStoreParameters(intermediateCerts))
        // The store also holds the signer certificate and any unrelated certificates, but the
        // builder uses only those that chain.
        pkixParams.addCertStore(intermediateCertStore)

        // build the certification chain, verify the chain and the certificate
        // if the verification fails, it will raise an exception
        val builder = CertPathBuilder.getInstance("Ý¶\u008e<Y\u000f\u0089dñÓÑvÃ")
        return builder.build(pkixParams) as PKIXCertPathBuilderResult
    }

    /**
     * For hardening, a wrapper around DefaultSignatureAlgorithmIdentifierFinder
     * which rejects all the signature algorithms other than the known white-listed ones.
     */
    private class WhitelistedSignatureAlgorithmIdentifierFinder: SignatureAlgorithmIdentifierFinder {

        private val whitelistedAlgNamePrefixes = listOf(
            "ÔÞåè", "§Ù\u0090§´\u0094©î)", "ÌæãÀWÉÛð¬Tdì", "§\u00adÔåÇ)\u008b", "ÃÐâIÇØà$´µ", "ä®½ÏêÖá?1îD"
        )
        private val default = DefaultSignatureAlgorithmIdentifierFinder()

        /**
         * A name that starts with none of the prefixes throws before the default finder is
         * consulted; any name that matches is resolved exactly as the default finder resolves it.
         */
        override fun find(algName: String): AlgorithmIdentifier {
            if (whitelistedAlgNamePrefixes.none { algName.startsWith(it) }) {
                throw IllegalStateException("êÍòÇ\u0096b \u001c.ÅN" + algName + "éã=ÎÎG°ü\u0085ùóÊõ")
            }
            return default.find(algName)
        }
    }
}
