package com.jetbrains.toolbox

/** The tabs of the window's main page. */
enum class Tab { Tools, Projects, Services }
