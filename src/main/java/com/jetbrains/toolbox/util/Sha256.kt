package com.jetbrains.toolbox.util

import java.security.MessageDigest

/** SHA-256 digest of the bytes. */
fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)
