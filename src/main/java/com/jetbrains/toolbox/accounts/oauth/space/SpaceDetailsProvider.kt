/*
 * Fetches profile and organization details over an authenticated session taken from the caller's
 * coroutine context, and decodes the JSON replies with jsonx. The organization call can also fetch
 * a logo and return it as a single string that joins the logo's content type with its
 * Base64-encoded bytes. URL paths and error texts come from a string table built once at
 * initialization. Both public calls pass through requestDetails, which throws
 * IllegalStateException when a download does not succeed.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.datamodel.SpaceOrganizationDetails
import com.jetbrains.toolbox.datamodel.SpaceProfileDetails
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.session

import java.util.Base64

import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.DeserializationStrategy

object SpaceDetailsProvider {

    // Encoded string table, decoded once when the object is initialized
    private val strings: Array<String> = decodeStrings()

    suspend fun provideProfileDetails(token: OAuthSecureToken, baseUrl: String): SpaceProfileDetails {
        // The table entry is appended straight to baseUrl with no separator added, so baseUrl must
        // already end the way that entry expects.
        return requestDetails(token, baseUrl + strings[2], SpaceProfileDetails.serializer())
    }

    suspend fun provideOrganizationDetails(token: OAuthSecureToken, baseUrl: String): OrganizationDetails {
        val organizationDetailsUrl = baseUrl + strings[3]
        val organizationDetails = requestDetails(
            token,
            organizationDetailsUrl,
            SpaceOrganizationDetails.serializer()
        )
        return OrganizationDetails(
            organizationDetails.name, organizationDetails.logoId?.let {
                // The logo is requested only when logoId is non-null. If the logo download fails,
                // it throws, and the whole organization call fails with it.
                requestOrganizationLogo(token, baseUrl, it)
            }
        )
    }

    private suspend fun <D : Any> requestDetails(
        token: OAuthSecureToken,
        url: String,
        deserializer: DeserializationStrategy<D>
    ): D {
        // The session is read from the calling coroutine's context, so these methods must run in a
        // context that carries one.
        val session = coroutineScope { coroutineContext.session }
        val (downloadResult, content) = session.getAsync(url, 5 * 1024 * 1024, null, token.authorizationHeader)
        if (!downloadResult.isSuccessful) {
            throw IllegalStateException(
                strings[5] + url + strings[14] + retrieveMessage(downloadResult)
            )
        }
        // The bytes are turned into text with the platform default charset before JSON decoding.
        return jsonx.decodeFromString(deserializer, String(content))
    }

    private suspend fun requestOrganizationLogo(
        token: OAuthSecureToken,
        baseUrl: String,
        logoId: String
    ): String {
        val session = coroutineScope { coroutineContext.session }
        val organizationLogoUrl =
            baseUrl + strings[4] + logoId
        val (downloadResult, content) = session
            .getAsync(url = organizationLogoUrl, size = 5 * 1024 * 1024, authorization = token.authorizationHeader)
        // Here the result must be Downloaded, which is a narrower check than the isSuccessful test
        // used in requestDetails.
        if (downloadResult !is DownloadResult.Downloaded) {
            throw IllegalStateException(
                strings[7] + organizationLogoUrl + strings[6] + retrieveMessage(
                    downloadResult
                )
            )
        }
        if (downloadResult.contentType?.contains(strings[1]) == true) {
            throw IllegalStateException(
                strings[9] + organizationLogoUrl + strings[13]
            )
        }
        // A null contentType is placed into the string as the text "null". Base64 turns every 3
        // content bytes into 4 characters.
        return strings[11] + downloadResult.contentType + strings[12] + String(
            Base64.getEncoder().encode(content)
        )
    }

    /**
     * Only Failed and NotConnected carry error text. Every other result is shown through its
     * toString.
     */
    private fun retrieveMessage(downloadResult: DownloadResult) = when (downloadResult) {
        is DownloadResult.Failed -> downloadResult.error
        is DownloadResult.NotConnected -> downloadResult.error
        else -> "$downloadResult"
    }

    // Each encoded block is a run of segments; every segment after the first is prefixed by its length
    private fun decodeStrings(): Array<String> {
        // The second block starts filling at the count returned by the first block. The cast
        // relies on all 15 slots having been filled.
        val result = arrayOfNulls<String>(15)
        var count = decodeBlock("", 11, 90, result, 0)
        decodeBlock("", 37, 65, result, count)
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    /**
     * Only the first segment's length is passed in. After it, each segment's length is the char
     * code just before it. For example, with firstLength 2 and the block "ab", then char 3, then
     * "cde", the result is "ab" followed by "cde", and it returns start plus 2.
     */
    private fun decodeBlock(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var index = 0
        var length = firstLength
        while (true) {
            target[count++] = decodeString(key, block.substring(index, index + length))
            index += length
            if (index >= block.length) {
                return count
            }
            length = block[index].code
            index++
        }
    }

    private fun decodeString(key: Int, encoded: String): String {
        val chars = encoded.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5b).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 99
                1 -> 108
                2 -> 7
                3 -> 100
                4 -> 43
                5 -> 74
                else -> 91
            }
            // The mask cycles through seven values by position, and each is XORed with the key.
            // XOR is its own inverse, so the same routine both encodes and decodes.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the canonical pooled instance of the decoded text.
        return String(chars).intern()
    }
}
