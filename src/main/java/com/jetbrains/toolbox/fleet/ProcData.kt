package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

/** What a running editor process writes about itself: the local port it listens on for requests and their secret. */
@Serializable
data class ProcData(val port: Int, val secret: String)
