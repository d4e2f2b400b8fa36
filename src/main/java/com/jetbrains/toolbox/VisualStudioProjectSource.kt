/*
 * Finds executables registered under per-program subkeys of the current user's Windows registry
 * hive and publishes each one as a local Project through a StateFlow. A collector started at
 * construction watches the model holder, caches the local entries of one application type, and
 * starts a rescan when that cache changes; forcedSearch also starts one. Each scan runs in its own
 * coroutine under a mutex and emits a complete list. Each project gets open items from the
 * matching detected feed item and then from every cached entry. All text comes from tables built
 * once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.datamodel.toISOString

import java.io.File
import java.time.Instant

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.internal.toImmutableList

import org.tinylog.kotlin.Logger

class VisualStudioProjectSource(
    private val modelHolder: ApplicationManagerModelHolder,
    private val localFeed: LocalApplications
) : ProjectSource, CoroutineScope {

    /**
     * Starts as an empty list, so collectors see no projects until the first scan emits.
     */
    private val _projects = MutableStateFlow(listOf<Project>())
    override val projects: StateFlow<List<Project>>
        get() = _projects.asStateFlow()

    /**
     * SupervisorJob keeps one failed scan from cancelling the scope, so later scans and the model
     * collector keep running; IO suits the registry and file access.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
    /**
     * Serializes scans so each emitted list comes from one whole walk, and lists are emitted one
     * after another.
     */
    private val myLock: Mutex = Mutex()
    /**
     * Written by the model collector and read by every scan when it attaches open items.
     */
    internal var riderFeedItems : List<ApplicationManagerModelLocalEntry> = listOf()

    init {
        launch {
            // collectLatest drops the handling of an older model when a newer one arrives; the
            // rescan is launched as its own coroutine, so it is not cancelled with it.
            modelHolder.model.collectLatest { model ->

                val riderEntries = model.localEntries.filter { it.applicationType == localEntryStrings[0] }
                // Rescans only when the filtered entries differ from the cache under deepEquals,
                // so other model updates cost no registry walk.
                if (!riderEntries.deepEquals(riderFeedItems)) {
                    riderFeedItems = riderEntries.toImmutableList()
                    findProjects(ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
                }
            }
        }
    }

    override fun forcedSearch() = findProjects(ProjectsUpdateReason.FORCED_UPDATE)
    /**
     * Returns at once; the result reaches callers only through projects once the launched scan
     * emits.
     */
    internal fun findProjects(reason : ProjectsUpdateReason) {
        Logger.info(strings[1] + reason)
        launch {
            myLock.withLock{
                val projects = findProjects()
                _projects.emit(projects)
            }
        }
    }

    /**
     * Returns an empty list off Windows; otherwise each registry value that passes every check
     * below adds one project.
     */
    private fun findProjects(): List<Project> {
        val result = mutableListOf<Project>()
        if (!OS.isWindows()) return result
        val vsFeedItems = localFeed.detectedItems.value
        val developerStudioFromVersion = Version(strings[27])
        val basePath = strings[25]
        val root = Win32Integration.RegistryHive.RegistryHive_HKCU

        for (progId in Win32Integration.listRegKeys(root, basePath)) {
            // The subkey name doubles as a version and as part of the lookup key; subkeys with no
            // detected feed item are skipped.
            val vsFeedItem = findVsFeedItem(vsFeedItems, strings[0] + progId)
            if (vsFeedItem == null) {
                Logger.info(strings[31] + progId + strings[2])
                continue
            }
            // the command subkey depends on the Visual Studio version
            val devenvPath = if (developerStudioFromVersion <= Version(progId)) strings[23] else strings[19]
            val regPath = basePath + "" + progId + devenvPath
            for (valueName in Win32Integration.listRegValues(root, regPath)) {
                var reg = Win32Integration.readRegValue(root, regPath, valueName)

                // cut off the command line arguments that follow the executable path
                val argumentsStart = reg.indexOf(if (developerStudioFromVersion <= Version(progId)) "" else strings[30])
                // Keeps the whole value when the separator is missing (-1) or at position 0; a
                // 30-character value with the separator at 20 keeps its first 20 characters.
                if (argumentsStart > 0)
                    reg = reg.take(argumentsStart)

                // Case-insensitive suffix check; values without it are logged and skipped.
                if (!reg.endsWith(strings[20], true)) {
                    Logger.info(strings[8] + valueName + strings[18] + regPath + strings[26])
                    continue
                }

                val expandedReg = expandEnvironmentVariables(reg)
                if (reg != expandedReg)
                    Logger.info(strings[16] + reg + strings[32] + expandedReg)

                val devenvFile = File(expandedReg)
                // Relative paths are rejected, since they would resolve against the process
                // working directory.
                if (!devenvFile.isAbsolute) {
                    Logger.info(strings[10] + expandedReg + strings[29] + valueName + strings[24] + regPath + strings[15])
                    continue
                }
                if (!devenvFile.exists()) {
                    Logger.info(strings[21] + expandedReg + strings[14] + valueName + strings[24] + regPath + strings[22])
                    continue
                }

                // take the latest modification date of the executable and its related files
                var date = devenvFile.lastModified()
                // lastModified gives 0 for a missing file, so absent sibling files never raise the
                // date; an executable dated 100 with a sibling dated 250 ends with 250.
                for(end:String in listOf(strings[3], strings[5], strings[9])){
                    val relatedDate = File("${devenvFile.canonicalFile.parent}${File.separator}${devenvFile.nameWithoutExtension}${end}").lastModified()
                    if (relatedDate > date) date = relatedDate
                }

                Logger.debug(strings[28] + devenvFile.absolutePath + strings[13] + Instant.ofEpochMilli(date).toISOString())
                val project = Project(devenvFile.nameWithoutExtension,
                    devenvFile.absolutePath,
                    devenvFile.absolutePath,
                    Instant.ofEpochMilli(date),
                    ProjectType.Local
                )

                // The feed item's open item goes first, then one per cached entry in cache order.
                project.appendOpenItem( OpenItem.fromFeedItem(vsFeedItem,"") )
                for (riderFeedItem in riderFeedItems)
                {
                    project.appendOpenItem( OpenItem.fromFeedItem(riderFeedItem.localItem,riderFeedItem.customName) )
                }

                result.add(project)
            }
        }
        return result
    }

    private companion object {
        // String tables, stored encrypted as runs of length-prefixed chunks
        private val strings: Array<String> = decryptTable(
            33,
            listOf(Triple("", 12, 44), Triple("", 40, 106)),
            0x52,
            intArrayOf(61, 50, 102, 12, 125, 91, 82)
        )

        private val localEntryStrings: Array<String> = decryptTable(
            2,
            listOf(Triple("", 5, 99)),
            0x24,
            intArrayOf(64, 8, 61, 28, 29, 16, 36)
        )

        // each blob is given with the length of its first chunk and its key
        @Suppress("UNCHECKED_CAST")
        private fun decryptTable(size: Int, blobs: List<Triple<String, Int, Int>>, singleCharMask: Int, masks: IntArray): Array<String> {
            // Chunks from all blobs fill one table in order, so the cast holds only if they fill
            // every slot.
            val table = arrayOfNulls<String>(size)
            var count = 0
            for ((blob, firstLength, key) in blobs) {
                var length = firstLength
                var index = -1
                while (true) {
                    // Each chunk is followed by one character whose code is the next chunk's
                    // length: with firstLength 3 the first chunk is 0..3, its length character
                    // sits at 3 and the next chunk starts at 4.
                    index++
                    table[count++] = decrypt(blob.substring(index, index + length), key, singleCharMask, masks)
                    index += length
                    if (index >= blob.length) break
                    length = blob[index].code
                }
            }
            return table as Array<String>
        }

        /**
         * Each character is XORed with key XOR masks[i % 7], so masks needs seven entries and
         * position 9 uses masks[2].
         */
        private fun decrypt(chunk: String, key: Int, singleCharMask: Int, masks: IntArray): String {
            val chars = chunk.toCharArray()
            // A one-character chunk is XORed with singleCharMask first, before the shared step.
            if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

}
