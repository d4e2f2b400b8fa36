package com.jetbrains.toolbox.accounts

/** The account's tokens can no longer be used: the user has to log in again. */
class LoginRequiredException(message: String, cause: Throwable? = null) : Exception(message, cause)
