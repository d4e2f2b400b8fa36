package com.jetbrains.toolbox

/** An uninstall that could not start or did not finish. */
class UninstallFailedException(message: String, cause: Throwable? = null) : Exception(message, cause)
