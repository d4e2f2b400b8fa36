/*
 * Each class captures the values of one stage of a tool action. When invoked, it copies them onto
 * the usage-statistics record it is handed, so a logger can take it as a plain function of
 * ToolActionStep or ToolActionRollback. Install, update, local update and downgrade records get a
 * session id, which groups all stages of one action. Rollback records carry no session or stage.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionRollback
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionStep

// The data of the tool-action usage-statistics events that ApplicationManagerImpl logs at each stage of an action.

internal class InstallToolLog(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val build: String,
    private val result: String?,
) : (ToolActionStep) -> Unit {
    /**
     * Sets only session, product, stage, build and result; from, to and the update flags keep
     * whatever the record already held.
     */
    override fun invoke(step: ToolActionStep) {
        step.sessionId = id
        step.product = tool
        step.stage = stage
        step.build = build
        step.result = result
    }
}

/**
 * The only class that fills autoUpdate and patch; the two build numbers go to from and to.
 */
internal class UpdateToolLog(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val fromBuild: String,
    private val toBuild: String,
    private val isUpdateAll: Boolean,
    private val isAutoUpdate: Boolean,
    private val result: String?,
    private val patch: String?,
) : (ToolActionStep) -> Unit {
    override fun invoke(step: ToolActionStep) {
        step.sessionId = id
        step.product = tool
        step.stage = stage
        step.from = fromBuild
        step.to = toBuild
        step.updateAll = isUpdateAll
        step.autoUpdate = isAutoUpdate
        step.result = result
        step.patch = patch
    }
}

/**
 * Like UpdateToolLog without the auto-update flag and patch, which stay untouched on the record.
 */
internal class UpdateLocalToolLog(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val oldBuild: String,
    private val newBuild: String,
    private val isUpdateAll: Boolean,
    private val result: String?,
) : (ToolActionStep) -> Unit {
    override fun invoke(step: ToolActionStep) {
        step.sessionId = id
        step.product = tool
        step.stage = stage
        step.from = oldBuild
        step.to = newBuild
        step.updateAll = isUpdateAll
        step.result = result
    }
}

internal class DowngradeToolLog(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val fromBuild: String,
    private val toBuild: String,
    private val result: String?,
) : (ToolActionStep) -> Unit {
    override fun invoke(step: ToolActionStep) {
        step.sessionId = id
        step.product = tool
        step.stage = stage
        step.from = fromBuild
        step.to = toBuild
        step.result = result
    }
}

/**
 * Fills a rollback record, which has no session id or stage.
 */
internal class RollbackToolLog(
    private val tool: String,
    private val result: String,
    private val fromBuild: String,
    private val toBuild: String,
) : (ToolActionRollback) -> Unit {
    override fun invoke(rollback: ToolActionRollback) {
        rollback.product = tool
        rollback.result = result
        rollback.from = fromBuild
        rollback.to = toBuild
    }
}
