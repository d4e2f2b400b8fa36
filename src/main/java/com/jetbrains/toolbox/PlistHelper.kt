/*
 * Parses an XML property list found at a fixed relative path inside a bundle directory, reads
 * values from it and rewrites a set of its entries. Every public entry point first calls
 * openInfoPlist, which parses the file with external entities disabled and checks the root tag. It
 * then calls findKeys, which maps key texts to their key elements; each value is the next sibling
 * element with a given tag. patchPlist removes the old key/value pairs, appends new ones and
 * writes the file back, while readPlist and resolveExecutablePath only read it. All tag names and
 * key texts come from a string table built once when the companion initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Holds no state of its own; all behaviour lives in the companion object.
 */
class PlistHelper {
    /**
     * @property targetLocation - absolute path of the bundle that was read
     * @property iconFilePath - absolute path of the icon file found for the bundle, or the default one
     */
    data class PListParsed(val targetLocation: String, val iconFilePath: String)

    /**
     * Values that [patchPlist] writes into the bundle's Info.plist.
     */
    data class PListUpdate(
        val bundleName: String,
        val bundleIdentifier: String,
        val version: String,
        val targetLocation: String,
        val iconFilePath: String
    )

    companion object {

        // Encoded string table, decoded once when the companion is initialized
        private val strings: Array<String> = decodeStrings()

        /**
         * Parse failures are passed to errorResult with the file path and the exception message,
         * and a root tag other than the expected one is passed to it in the same way.
         */
        private fun openInfoPlist(bundlePath: File): Document {
            val infoPlistPath = getInfoPlistPath(bundlePath)

            val infoPlist = try {
                val docBuilder = getDocBuilder()
                docBuilder.parse(infoPlistPath)
            } catch (e: Throwable) {
                errorResult("${strings[6]}$infoPlistPath${strings[42]}${e.message}", e)
            }
            
            // Holds the root tag name, not the element, so the check below is a plain string
            // comparison.
            val rootElement = infoPlist.documentElement.tagName 
            if (rootElement != strings[7]) errorResult("${strings[9]}$rootElement")
            
            return infoPlist
        }

        /**
         * The file location is always the same relative path joined under the bundle directory
         * with div, so reading and writing use one path.
         */
        private fun getInfoPlistPath(bundlePath: File) = bundlePath.div(strings[22])

        /**
         * Searches all descendant container elements, then all their descendant key elements, in
         * document order. If a key text occurs more than once, put overwrites the earlier entry,
         * so the last occurrence wins and only that one is returned.
         */
        private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
            return buildMap<String, Element> {
                val containers = doc.documentElement.getElementsByTagName(strings[35])
                
                loop@for (i in 0 until containers.length) {
                    val container = containers.item(i) as? Element ?: continue@loop
                    
                    val keys: NodeList = container.getElementsByTagName(strings[14])
                    
                    for (j in 0 until keys.length) {
                        val key = keys.item(j) as? Element ?: continue
                        val keyValue = key.textContent

                        if (keyValue in keysToFind) { put(keyValue, key) }
                    }
                }

            }
        }

        /**
         * Removes up to seven known key/value pairs, then appends seven fresh pairs to a container
         * and writes the document back to its file.
         */
        fun patchPlist(path: File, parsed: PListUpdate) {
            val infoPlist = openInfoPlist(path)
            
            val keys = setOf(
                strings[45],
                strings[13],
                strings[41],
                strings[43],
                strings[40],
                strings[26],
                strings[31]
            )


            // remove previous values
            findKeys(infoPlist, keys).values.forEach {
                // Each key is detached together with the first following sibling that has the
                // value tag, so the pair leaves its container as a unit.
                val parent = it.parentNode
                
                parent.removeChild(it.nextSiblingElement(strings[15]))
                parent.removeChild(it)
            }

            // Reuses the last direct child of the root with the container tag, or appends a new
            // container element when none exists.
            val container = infoPlist.documentElement.lastChildElement(strings[37])
                ?: infoPlist.documentElement.appendChild(infoPlist.createElement(strings[35])) as Element

            // New pairs always go at the end of the container, so their position in the file can
            // differ from where the removed pairs stood. The version is written under three
            // different keys, and the bundle identifier is stored behind a fixed prefix.
            container.apply {
                (appendChild(infoPlist.createElement(strings[16])) as Element).apply {
                    appendChild(infoPlist.createTextNode(strings[1]))
                }
                (appendChild(infoPlist.createElement(strings[44])) as Element).apply {
                    appendChild(infoPlist.createTextNode(parsed.bundleName))
                }
                (appendChild(infoPlist.createElement(strings[14])) as Element).apply {
                    appendChild(infoPlist.createTextNode(strings[34]))
                }
                (appendChild(infoPlist.createElement(strings[44])) as Element).apply {
                    appendChild(infoPlist.createTextNode(strings[32] + parsed.bundleIdentifier))
                }
                (appendChild(infoPlist.createElement(strings[14])) as Element).apply {
                    appendChild(infoPlist.createTextNode(strings[21]))
                }
                (appendChild(infoPlist.createElement(strings[44])) as Element).apply {
                    appendChild(infoPlist.createTextNode(parsed.version))
                }
                (appendChild(infoPlist.createElement(strings[14])) as Element).apply {
                    appendChild(infoPlist.createTextNode(strings[12]))
                }
                (appendChild(infoPlist.createElement(strings[44])) as Element).apply {
                    appendChild(infoPlist.createTextNode(parsed.version))
                }
                (appendChild(infoPlist.createElement(strings[14])) as Element).apply {
                    appendChild(infoPlist.createTextNode(strings[38]))
                }
                (appendChild(infoPlist.createElement(strings[44])) as Element).apply {
                    appendChild(infoPlist.createTextNode(parsed.version))
                }
                
                (appendChild(infoPlist.createElement(strings[14])) as Element).apply {
                    appendChild(infoPlist.createTextNode(strings[4]))
                }
                (appendChild(infoPlist.createElement(strings[44])) as Element).apply {
                    appendChild(infoPlist.createTextNode(parsed.iconFilePath))
                }
                
                (appendChild(infoPlist.createElement(strings[14])) as Element).apply {
                    appendChild(infoPlist.createTextNode(strings[2]))
                }
                (appendChild(infoPlist.createElement(strings[44])) as Element).apply {
                    appendChild(infoPlist.createTextNode(parsed.targetLocation))
                }
            }

            // Writes back to the path openInfoPlist read from, replacing the file's earlier
            // contents.
            infoPlist.writeToFile(getInfoPlistPath(path))
        }

        /**
         * Returns the bundle's absolute path and an icon path. The icon path falls back to a
         * default file under the application directory unless the icon key's value passes every
         * check below.
         */
        fun readPlist(path: File): PListParsed {
            var iconPath = StandardPaths.applicationDir.div(strings[11]).absolutePath
            val infoPlist = openInfoPlist(path)

            // Only one key is requested, so the loop body runs at most once.
            val found = findKeys(infoPlist, setOf(strings[4]))
            for (key in found.keys) {
                if (key != strings[4]) continue

                val value = found[key]?.nextSiblingElement(strings[44])?.textContent

                // A value that is missing or lacks the expected suffix is logged and skipped, and
                // the default icon is kept.
                if (value == null || !value.endsWith(strings[39])) {
                    Logger.debug(strings[25] + value)
                    continue
                }

                // The value is joined under the bundle directory behind a fixed prefix and must
                // name an existing regular file before it replaces the default.
                val finalPath = path.div(strings[46] + value)
                if (!finalPath.isFile) {
                    Logger.debug("${strings[17]}$finalPath")
                    continue
                }

                Logger.debug("${strings[33]}$finalPath")
                iconPath = finalPath.absolutePath
            }
            
            return PListParsed(path.absolutePath, iconPath)
        }

        /**
         * Create a new XML document builder while disabling certain features for safer parsing.
         */
        private fun getDocBuilder(): DocumentBuilder {
            val docFactory = DocumentBuilderFactory.newInstance()
            docFactory.apply { 
                isNamespaceAware = true
                // A third parser feature, named from the string table, is also turned off.
                setFeature(strings[0], false)
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            }
            return docFactory.newDocumentBuilder()
        }

        /**
         * Returns null when the key is absent, its value element is missing or empty, or the
         * resolved file does not exist or cannot be executed. The candidate path is logged before
         * the existence checks.
         */
        fun resolveExecutablePath(appDirectory: File): File? {
            val infoPlist = openInfoPlist(appDirectory)
            val keyElement = findKeys(infoPlist, setOf(strings[28]))[strings[29]] ?: return null
            val executablePath = keyElement.nextSiblingElement(strings[44])?.textContent ?: return null
            if (executablePath.isEmpty()) return null

            val absoluteExecutable = appDirectory.div(strings[3] + executablePath)

            Logger.debug(strings[30] + absoluteExecutable.absolutePath)
            if (!absoluteExecutable.exists()) return null
            if (!absoluteExecutable.canExecute()) return null

            return absoluteExecutable
        }
        
        /**
         * The walk starts at the receiver itself and follows nextSibling, skipping text and other
         * non-element nodes. If the receiver's own tag matches, the receiver is returned. The
         * result is null when no match exists.
         */
        private fun Element.nextSiblingElement(name: String): Element? {
            var current: Node? = this
            while (current != null) {
                if ((current as? Element)?.tagName == name) return current as Element
                current = current.nextSibling
            }

            return null
            
        }


        /**
         * Checks only direct children, scanning from the end, so the last matching child is
         * returned. With no children the range -1 downTo 0 is empty and the result is null.
         */
        private fun Element.lastChildElement(name: String): Element? {
            for (i in childNodes.length - 1 downTo 0) {
                val node = childNodes.item(i) as? Element
                if (node?.tagName == name) return node
            }

            return null
        }

        /**
         * Fills a 47-slot table in order, so each index always refers to the same entry. The first
         * pass reads a chunk of 62 characters with key 33. Later chunk lengths come from the
         * character code at the position just before each chunk. A second pass uses key 65 and
         * starts with a chunk length of 12. The final cast assumes every slot has been filled.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(47)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 62
            var pos = -1
            outer@ while (true) {
                var key = 33
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var secondData = false
                while (true) {
                    table[count++] = decode(key, unmask(chunk))
                    pos += chunkLength
                    if (secondData) {
                        if (pos >= length) break@outer
                        chunkLength = data[pos].code
                    } else {
                        if (pos < length) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunkLength = 12
                        pos = -1
                    }
                    key = 65
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    secondData = true
                }
            }
            return table as Array<String>
        }

        /**
         * Only single-character values get the extra xor with 0x4e; longer ones are returned
         * unchanged.
         */
        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4e).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with the key combined with a mask chosen by position modulo 7.
         * For example, index 8 gives 8 % 7 = 1, so the mask is 100, and with key 33 the character
         * is xored with 33 xor 100 = 69. Results are interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 126
                    1 -> 100
                    2 -> 115
                    3 -> 127
                    4 -> 77
                    5 -> 114
                    else -> 78
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
