package com.jetbrains.toolbox

internal class ApplicationManagerImplDoUpdateApplication21(private val installItem: InstallItem) : (String) -> Boolean {
    override fun invoke(s: String): Boolean {
        return s == installItem.remoteItem.build
    }
}
