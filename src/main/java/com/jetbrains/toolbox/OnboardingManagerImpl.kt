package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StorageManager

/** Onboarding of a first run; the plain window has no onboarding screen, so it only keeps the storage it reads. */
class OnboardingManagerImpl(private val storageManager: StorageManager)
