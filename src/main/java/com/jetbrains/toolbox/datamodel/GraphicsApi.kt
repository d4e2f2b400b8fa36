/*
 * Lists the window's graphics back ends, each with the renderer's name for it.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Graphics back end of the window, chosen on the command line or in the settings. [skikoName] is
 * the value of the renderer's API property; [Default] leaves the renderer its own choice.
 */
@Serializable
enum class GraphicsApi(val skikoName: String) {
    Default(""),
    Software("SOFTWARE"),
    OpenGL("OPENGL"),
    Direct3D("DIRECT3D"),
    Metal("METAL");

    companion object {
        /**
         * Every value in declaration order, with Default first.
         */
        val AVAILABLE: List<GraphicsApi> = entries.toList()
    }
}
