package com.jetbrains.toolbox

/** How an install of a build ended. */
enum class InstallOutcome { SUCCEEDED, ALREADY_HERE, FAILED }

/** How applying patches ended: [NO_PATCHES] when a full package was installed instead. */
enum class PatchOutcome { NO_PATCHES, SUCCEEDED, FAILED_DOWNLOAD, FAILED }
