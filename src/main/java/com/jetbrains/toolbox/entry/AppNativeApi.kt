/*
 * Defines the hooks that the running program answers through. Every method has a default, so an
 * implementation overrides only what it supports.
 */
package com.jetbrains.toolbox.entry

/** What the running program answers to the process that started it, and to a second instance. */
interface AppNativeApi {
    /** Handles the arguments that a second instance of the program was started with. */
    fun handleMessageFromSecondInstance(args: Array<out String>): String = ""

    /**
     * Does nothing unless overridden.
     */
    fun handleUrl(url: String) {}

    fun openWindow() {}

    /** True when the program was started only to do a task (such as installing itself) and exits after it. */
    fun shouldExitAfterInit(): Boolean = true
}
