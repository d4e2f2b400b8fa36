package com.jetbrains.toolbox.accounts

/** The account's server could not be reached (as opposed to refusing the request). */
class NetworkConnectivityException(message: String, cause: Throwable? = null) : Exception(message, cause)
