package com.jetbrains.toolbox

/** When additional install steps of a feed item run. */
enum class InstallStage { Install, Uninstall }
