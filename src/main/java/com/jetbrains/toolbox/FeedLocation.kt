package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator

/**
 * Describes feed location with some sort of authentication
 *
 * @property url Actual URL of the feed location
 * @property authenticator If feed requires authentication it can be defined with [Authenticator]
 * @property shouldSkipUpdateWhenUnauthorized Whether update checks should be skipped while unauthorized
 * @property isForPreview The feed of preview builds, offered to signed-in users only
 * */
data class FeedLocation(val url: String, val authenticator: Authenticator? = null, val shouldSkipUpdateWhenUnauthorized: Boolean = false, val isForPreview: Boolean = false)
