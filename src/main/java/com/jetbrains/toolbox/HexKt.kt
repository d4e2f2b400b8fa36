package com.jetbrains.toolbox

/** Lower-case hex of the bytes, two digits each, as in `ab01ff`. */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
