package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import java.io.File

object ApplicationPackageVerifier {

    internal fun verify(item: RemoteSignatureItem, file: File) {
        verifyFileSize(item, file)
        verifyChecksums(item, file)
    }

    /**
     * Checks whether the given feed items share at least one checksum
     */
    fun isSameBySignature(
        a: RemoteFeedItem,
        b: RemoteFeedItem
    ): Boolean {
        for (checksum in a.checksums) {
            for (patchChecksum in b.checksums) {
                if (checksum == patchChecksum) return true
            }
        }
        return false
    }
}
