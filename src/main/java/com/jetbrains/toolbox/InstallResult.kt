/*
 * Carries an install outcome, plus error text and a patch outcome, both defaulted.
 */
package com.jetbrains.toolbox

class InstallResult(val details: InstallOutcome, val errorString : String = "", val patchDetails: PatchOutcome = PatchOutcome.NO_PATCHES)
