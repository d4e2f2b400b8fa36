package com.jetbrains.toolbox.processes

/** What one read of a process output stream gave: new bytes, or nothing available yet. */
enum class ReadResult { NEW_DATA_ARRIVED, NOT_AVAILABLE }
