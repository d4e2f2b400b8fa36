package com.jetbrains.toolbox

import java.io.File

/** `dir / "name"`: the child [child] of this folder. */
infix operator fun File.div(child: String): File = File(this, child)

/** The same as `parent / child`, for the callers that call it as a plain function. */
@JvmName("divOf")
fun div(parent: File, child: String): File = parent / child
