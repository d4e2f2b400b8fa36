package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

/** Asks a running editor process (see [ProcData]) to open [url]; [secret] proves the request comes from this user. */
@Serializable
data class OpenUrlRequest(val url: String, val secret: String)
