package com.jetbrains.toolbox

/** What a filter makes of a remote item: shown, left out this time, or refused. */
enum class AcceptionLevels { ACCEPTED, SKIPPED, DECLINED }
