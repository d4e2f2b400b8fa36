package com.jetbrains.toolbox

fun filenameFromUrl(url: String): String {
    return url.substringAfterLast('/').let {
        if (it.contains('?')) it.substringBeforeLast('?') else it
    }.replace("".toRegex(), "")
}
