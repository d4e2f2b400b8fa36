/*
 * Line callback that latches the shared flag to true once any line contains any given substring.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal class GrepCommandOutputCheck(private val result: Ref.BooleanRef, private val strings: List<String>) : (String) -> Unit {
    override fun invoke(line: String) {
        if (!result.element) {
            if (strings.any { line.contains(it) }) {
                result.element = true
            }
        }
    }
}
