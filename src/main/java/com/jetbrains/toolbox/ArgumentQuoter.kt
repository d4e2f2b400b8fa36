/*
 * Adapts Win32Integration.quoteArgument into a function object that quotes one argument.
 */
package com.jetbrains.toolbox

private object ArgumentQuoter : (String) -> CharSequence {
    override fun invoke(argument: String) = Win32Integration.quoteArgument(argument)
}
