package com.jetbrains.toolbox

/** Ends the operation with [message]: what a caller gets instead of a result it needed. */
fun errorResult(message: String): Nothing = throw IllegalStateException(message)

/** Ends the operation with [message], keeping what went wrong as the [cause]. */
fun errorResult(message: String, cause: Throwable?): Nothing = throw IllegalStateException(message, cause)

/** Ends the operation with all of [errors]: the first one is the cause, the others are suppressed. */
fun errorResult(errors: List<Throwable>): Nothing =
  throw IllegalStateException(errors.joinToString("; ") { it.message ?: it.toString() }, errors.firstOrNull())
    .apply { errors.drop(1).forEach { addSuppressed(it) } }
