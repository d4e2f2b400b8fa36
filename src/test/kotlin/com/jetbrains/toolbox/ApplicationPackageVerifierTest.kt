/*
 * Checks ApplicationPackageVerifier.isSameBySignature, which compares two feed items through the
 * checksums listed in their packages.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.RemoteChecksum
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// verify() (size and SHA-256/SHA-512 checks of a download) runs in ApplicationPackageVerifierKt, whose string table
// is empty: it fails when first used, so only the comparison of two feed items by their checksums is tested.
class ApplicationPackageVerifierTest {
    /**
     * Builds an item whose package lists the given checksums in the given order; all other fields
     * keep their defaults.
     */
    private fun item(vararg sums: RemoteChecksum) = RemoteFeedItem(applicationType = "tool", build = "1", `package` = ApplicationPackage(checksums = sums.toList()))

    @Test
    fun `two feed items are the same package when they share a checksum`() {
        val sha = RemoteChecksum("SHA-256", "ab12")
        val other = RemoteChecksum("SHA-512", "cd34")
        // Order does not matter: the shared SHA-256 value matches although it is second in the
        // first item.
        assertTrue(ApplicationPackageVerifier.isSameBySignature(item(other, sha), item(sha)))
        // The same algorithm with a different value, plus a SHA-512 present on one side only,
        // gives no shared checksum.
        assertFalse(ApplicationPackageVerifier.isSameBySignature(item(sha), item(RemoteChecksum("SHA-256", "ab13"), other)))
        // With no checksums there is nothing to share, so two empty items are not the same.
        assertFalse(ApplicationPackageVerifier.isSameBySignature(item(), item()))
    }
}
