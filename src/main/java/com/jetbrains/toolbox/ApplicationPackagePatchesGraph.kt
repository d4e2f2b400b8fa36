package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

class ApplicationPackagePatchesGraph(
    localItems: List<LocalFeedItem>,
    patches: List<RemotePatchItem>,
) {
    private val myApplicationTypeToPatches = mutableMapOf<String, OptimalPatches>()

    init {
        val processedApplicationTypes = mutableSetOf<String>()
        for (item in localItems) {
            val applicationType = item.applicationType
            if (applicationType in processedApplicationTypes) {
                continue
            }
            processedApplicationTypes.add(applicationType)
            myApplicationTypeToPatches[applicationType] =
                OptimalPatches(applicationType, localItems, patches)
        }
    }

    fun select(item: RemoteFeedItem): InstallPatchSequence? {
        val applicationType = item.applicationType
        val optimalPatches = myApplicationTypeToPatches[applicationType] ?: return null

        return optimalPatches.selectBestUpdate(item)
    }

    // Each application type has such a patch graph
    // Nodes are builds, identified by the ".build" field of `LocalFeedItem` and `RemoteFeedItem`
    // Edges are `RemotePatchItem`s from the feed, connecting `buildFrom` to `buildTo`,
    // and their cost is defined by `RemotePatchItem#size`
    private class OptimalPatches(
        applicationType: String,
        localItems: List<LocalFeedItem>,
        allPatches: List<RemotePatchItem>,
    ) {
        private val myBuild_to_local = mutableMapOf<String, LocalFeedItem>()
        private val myBuildTo_to_patch = mutableMapOf<String, RemotePatchItem>()

        // Dijkstra's algorithm:
        // we construct a minimal weight tree rooted at the local builds we have
        init {
            for (item in localItems) {
                if (applicationType != item.applicationType ||
                    !ApplicationPackagePatcher.isValidBaseItem(item)
                ) {
                    continue
                }

                myBuild_to_local[item.build] = item
            }

            if (myBuild_to_local.isNotEmpty()) {
                // filter only valid patches of the same type
                val patches = mutableListOf<RemotePatchItem>()
                for (item in allPatches) {
                    if (applicationType != item.applicationType ||
                        !ApplicationPackagePatcher.isValidPatchItem(item)
                    ) {
                        continue
                    }
                    patches.add(item)
                }

                // dijkstra
                val nodesWeight = myBuild_to_local.values
                    .associate { it.build to 0L }
                    .toMutableMap()
                while (true) {
                    // constructing a tree, need to find minimal path weight around its boundary
                    val next = removeMin(nodesWeight, patches) ?: break
                    val source = nodesWeight[next.buildFrom]!!
                    val destination = next.buildTo
                    val candidateWeight = source + next.size
                    if (nodesWeight.containsKey(destination) &&
                        nodesWeight[destination]!! <= candidateWeight
                    ) continue

                    nodesWeight[destination] = candidateWeight
                    myBuildTo_to_patch[destination] = next
                }
            }
        }

        private fun removeMin(
            dist: Map<String, Long>,
            patches: MutableList<RemotePatchItem>
        ): RemotePatchItem? {
            // TODO: O(n) now, could be faster with a priority queue
            var minItem: RemotePatchItem? = null
            var minWeight = 0L
            for (item in patches) {
                val source = item.buildFrom
                val weight = dist[source] ?: continue
                val candidateWeight = weight + item.size
                if (minItem == null || candidateWeight < minWeight) {
                    minWeight = candidateWeight
                    minItem = item
                }
            }
            if (minItem == null) return null
            patches.remove(minItem)

            return minItem
        }


        fun selectBestUpdate(item: RemoteFeedItem): InstallPatchSequence? {
            val patches = findPatches(item)
            if (patches != null) {
                // patches are only used if they save at least 25% of the package size per patch
                if (patches.downloadSize.toDouble() < item.`package`.size.toDouble() *
                    (1.0 - 0.25 * patches.patches.size)
                ) {
                    return patches
                }
            }
            return null
        }

        private fun findPatches(item: RemoteFeedItem): InstallPatchSequence? {
            val patches = mutableListOf<RemotePatchItem>()

            var build = item.build
            while (true) {
                val localItem = myBuild_to_local[build]
                if (localItem != null) {
                    return InstallPatchSequence(localItem, patches)
                }
                val patch = myBuildTo_to_patch[build] ?: return null
                patches.add(0, patch)
                build = patch.buildFrom
            }
        }
    }
}
