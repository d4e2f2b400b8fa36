package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionFromTo

internal class SkipUpdateFusLambda(private val item: LocalFeedItem, private val local: ApplicationManagerModelLocalEntry, private val skipItem: RemoteFeedItem) :
    Function1<ToolActionFromTo, Unit> {
    override fun invoke(s: ToolActionFromTo) {
        s.product = item.applicationType
        s.from = local.rootItem.build
        s.to = skipItem.build
    }
}
