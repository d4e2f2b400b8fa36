/*
 * Two mutable flags describing one feed download's outcome, both false by default.
 */
package com.jetbrains.toolbox

data class FeedDownloadStatus(
  var successful: Boolean = false,
  var suppressError: Boolean = false
)
