package com.jetbrains.toolbox.interop

/**
 * STAND-IN for the program's native Windows library (its Visual Studio 2017+ setup query). That
 * library and the COM setup API it calls exist only on Windows, so every call fails with
 * [UnsupportedOperationException]; the caller logs the failure and finds no instances.
 */
object NativeInteropWin32 {
  /** Calls [onInstance] with the id, display name, version and install path of each installed instance. */
  fun enumerateVisualStudio2017PlusInstances(
    onInstance: (instanceId: CharSequence, displayName: CharSequence, version: CharSequence, installPath: CharSequence) -> Unit
  ): Unit = throw UnsupportedOperationException("The Visual Studio setup query needs the native Windows library")
}
