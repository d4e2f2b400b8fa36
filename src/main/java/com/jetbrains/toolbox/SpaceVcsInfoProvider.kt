/*
 * Turns a list of clone URLs into VcsInfo entries. It first matches the URLs against the full
 * paths of known projects and reuses each matched project's first repo provider. Only when no URL
 * matches does it build a Space provider for each URL from its host, checked against the domains
 * of the service's instances. The strings used in the host checks come from a companion table that
 * is filled once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.VcsInfo
import org.tinylog.kotlin.Logger
import java.net.URI

class SpaceVcsInfoProvider(private val spaceService: SpaceService) {

    /**
     * If at least one URL matches a project path, the URLs that don't match are dropped; the
     * fallback runs only when none match. Example: URLs [a, b] where only a is a project path
     * gives just [VcsInfo(a, …)].
     */
    fun provideInfosIfExist(spaceProjects: List<Project>, projectVcsUrls: List<String>): List<VcsInfo> {
        // associateBy keeps the last project when two share a fullPath.
        val projectsByPath = spaceProjects.associateBy {
            it.fullPath
        }
        val existingIdentities = projectVcsUrls.mapNotNull { url ->
            projectsByPath[url]?.let {
                // A matched project with an empty vcsInfo list yields a VcsInfo with a null
                // provider.
                val repoProvider = it.vcsInfo.firstOrNull()?.repoProvider
                VcsInfo(url, repoProvider)
            }
        }
        return existingIdentities.takeUnless { identities ->
            identities.isEmpty()
        }?.run {
            existingIdentities
        } ?: projectVcsUrls.mapNotNull {
            getOrRetrieve(it)
        }
    }

    /**
     * Returns null when the URL doesn't parse or no domain is found, so the caller's mapNotNull
     * skips that URL.
     */
    private fun getOrRetrieve(cloneUrl: String): VcsInfo? {
        val cloneURI = toURI(cloneUrl) ?: return null
        val domain = getDomain(cloneURI) ?: return null
        return VcsInfo(cloneUrl, RepoProvider(RepoType.Space, domain))
    }

    /**
     * The URI constructor throws on malformed syntax, and this logs the message and maps it to
     * null.
     */
    private fun toURI(cloneUrl: String): URI? = try {
        URI(cloneUrl)
    } catch (e: Exception) {
        Logger.warn(e.message)
        null
    }

    /**
     * Has three outcomes. With no host it warns and returns null. A host equal to a fixed table
     * entry derives the domain from the first non-empty piece of the path plus a suffix. Any other
     * host keeps the text after a table entry, and substringAfter returns the whole host if that
     * entry is absent.
     */
    private fun getDomain(cloneURI: URI): String? {
        val cloneHost = cloneURI.host
        if (cloneHost == null) {
            Logger.warn(strings[3] + cloneURI)
            return null
        } else if (cloneHost == strings[2]) {
            val projectPath: String = cloneURI.path
            return projectPath.split("")
                .first { it.isNotEmpty() }
                .plus(strings[0])
        }
        val cloneInstanceDomain = cloneHost.substringAfter(strings[7])
        // Reads the current instance list on every call, so results follow later changes to
        // serviceInstances.
        val spaceInstanceDomains = spaceService.serviceInstances.value.map { it.domain }
        return cloneInstanceDomain.takeIf { domain ->
            spaceInstanceDomains.any { it == domain }
        }
    }

    private companion object {

        // The strings used by this class are stored encoded and decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * Reads length-prefixed chunks: after each chunk, the character at the next index gives
         * the next chunk's length. Once the first blob is used up, it switches to a second blob
         * with key 95 and a starting length of 4. The cast assumes all nine slots were filled.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(9)
            var count = 0
            var blob = ""
            var blobLength = "".length
            var chunkLength = 16
            var index = -1
            var key = 18
            var secondBlob = false
            while (true) {
                index++
                val chunk = blob.substring(index, index + chunkLength)
                result[count++] = decodeString(key, toKeyedChars(chunk))
                index += chunkLength
                if (index < blobLength) {
                    chunkLength = blob[index].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                blob = ""
                blobLength = "".length
                chunkLength = 4
                index = -1
                key = 95
                secondBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * A one-character string gets an extra XOR with 0x4b before the shared decoding step.
         */
        private fun toKeyedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that cycles through seven values
         * by position.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 86
                    1 -> 98
                    2 -> 69
                    3 -> 85
                    4 -> 17
                    5 -> 95
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
