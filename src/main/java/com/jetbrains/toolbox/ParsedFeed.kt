/*
 * Pairs a feed's url and last_modified strings with its parsed contents.
 */
package com.jetbrains.toolbox

data class ParsedFeed(val url:String, val last_modified:String, val items:ParsedApplicationFeedJSON)
