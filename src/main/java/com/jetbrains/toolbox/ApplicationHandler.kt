/*
 * Base for per-application hooks that react to install, change, removal, uninstall and refresh
 * events and that can rewrite or clean up additional install steps. Subclasses must supply name;
 * every other hook has a default body, so a subclass overrides only the events it cares about. The
 * companion holds a nullable static text and sets up the handler table on the message bundle the
 * first time it is missing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import com.jetbrains.toolbox.i18n.Messages_zh_CN
import java.io.File

abstract class ApplicationHandler {
    companion object {
        /**
         * Exposed as a static field to Java callers; starts as an empty string and may be set to
         * null.
         */
        @JvmStatic
        var sharedText: String? = ""

        /** Sets the handler table that the message bundles share, when it is not set yet. */
        @JvmStatic
        fun ensureHandlers(owner: String) {
            // Only a null table is replaced, with an empty array, so a table set earlier survives
            // repeated calls.
            if (Messages_zh_CN.getHandlers() == null) Messages_zh_CN.setHandlers(arrayOf())
        }
    }

    abstract val name: String
    open suspend fun onApplicationInstalled(
        item: LocalFeedItem, progress: ActionProgress
    ) {
    }

    open suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
    }

    open suspend fun onApplicationRemoved(item: LocalFeedItem) {}
    open suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {}
    open suspend fun onApplicationUninstalled(item: LocalFeedItem) {}
    /**
     * Progress is optional here, unlike the install and change hooks, and defaults to null.
     */
    open suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress? = null) {}
    open fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {}
    open fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep {
        // Returning the given step makes the default a pass-through; an override may return a
        // changed or different step in its place.
        return step
    }

    open fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep.Command {
        // Same pass-through rule as processInstallStep, applied to a single command of the step.
        return command
    }

    open fun cleanupInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File
    ) {
    }

    open fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ) {
    }
}
