/*
 * Hash helpers over the standard MessageDigest: a one-shot SHA-256, fresh digests that can be fed
 * in pieces, the Base64 form of a text's hash, and the colon-separated hex form of any digest.
 */
package com.jetbrains.toolbox.util

import java.security.MessageDigest
import java.util.Base64

/** SHA-256 digest of the bytes. */
fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/** A new SHA-256 digest to feed (a digest keeps state, so each read gives a fresh one). */
val SHA256: MessageDigest get() = MessageDigest.getInstance("SHA-256")

/** A new SHA-512 digest to feed. */
val SHA512: MessageDigest get() = MessageDigest.getInstance("SHA-512")

/** Base64 of the SHA-256 digest of the text's UTF-8 bytes. */
fun sha256base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8).sha256())

/**
 * The JVM name keeps this extension from clashing with the top-level function of the same name,
 * which also takes a String.
 */
@JvmName("sha256base64Of")
fun String.sha256base64(): String = sha256base64(this)

/** A digest as people read it: upper-case hex bytes parted by colons, as in `AB:01:FF`. */
fun ByteArray.fingerprint(): String = joinToString(":") { "%02X".format(it) }
