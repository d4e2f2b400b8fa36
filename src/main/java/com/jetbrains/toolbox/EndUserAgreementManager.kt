package com.jetbrains.toolbox

/** The user agreement: its text, and whether the user accepted its current version. */
interface EndUserAgreementManager {
    val euaText: String
    var accepted: Boolean
}
