package com.jetbrains.toolbox

// Filter that accepts every message and does nothing with it
internal object StopWordsNullCheck : (String) -> Unit {

    override operator fun invoke(input: String) { }
}
