/*
 * Fills a from-to tool action record: product from the feed item, target build from the skipped
 * remote item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionFromTo

internal class SkipUpdateFusLambda(private val item: LocalFeedItem, private val local: ApplicationManagerModelLocalEntry, private val skipItem: RemoteFeedItem) :
    Function1<ToolActionFromTo, Unit> {
    override fun invoke(fields: ToolActionFromTo) {
        fields.product = item.applicationType
        // The starting build comes from the local entry's root item.
        fields.from = local.rootItem.build
        fields.to = skipItem.build
    }
}
