/*
 * Computes the program's folders from the operating system, environment variables and the home
 * folder. Most of them are recomputed on every read, so they follow the current environment; only
 * the program file and its folder are computed once. Unset or blank variables fall back to the
 * usual default below the home folder. The JvmName annotations rename the property getters so that
 * they do not clash on the JVM with the explicit get functions.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * The folders the program works with, after each system's conventions (XDG on Linux, the Library
 * folders on macOS, the known folders of the user's profile on Windows). The callers read most of
 * them both as properties and as getter calls, so both forms are offered.
 */
object StandardPaths {
  private const val APP_FOLDER = "Toolbox"

  /** The user's home folder. */
  val home: File = File(System.getProperty("user.home"))

  /**
   * Blank values count as unset, so an XDG_DATA_HOME of only spaces falls back to ~/.local/share.
   */
  private fun env(name: String): String? = System.getenv(name)?.takeIf { it.isNotBlank() }

  private val roamingAppData: File
    get() = env("APPDATA")?.let(::File) ?: (home / "AppData" / "Roaming")

  /** %LOCALAPPDATA% on Windows. */
  val localAppData: String
    get() = env("LOCALAPPDATA") ?: (home / "AppData" / "Local").path

  /** Where the program keeps its own data (tools, settings, logs). */
  @get:JvmName("appLocalDataLocationFileValue")
  val appLocalDataLocationFile: File
    get() = when {
      OS.isWindows -> File(localAppData) / APP_FOLDER
      OS.isMac -> home / "Library" / "Application Support" / APP_FOLDER
      else -> (env("XDG_DATA_HOME")?.let(::File) ?: (home / ".local" / "share")) / APP_FOLDER
    }

  fun getAppLocalDataLocationFile(): File = appLocalDataLocationFile

  val appLocalDataLocation: String
    get() = appLocalDataLocationFile.path

  /** The user's configuration folder, where the programs' own configuration folders live. */
  @get:JvmName("configLocationFileValue")
  val configLocationFile: File
    get() = when {
      OS.isWindows -> roamingAppData
      OS.isMac -> home / "Library" / "Application Support"
      else -> env("XDG_CONFIG_HOME")?.let(::File) ?: (home / ".config")
    }

  fun getConfigLocationFile(): File = configLocationFile

  /** The folder whose entries the system offers as installed applications. */
  @get:JvmName("applicationsLocationFileValue")
  val applicationsLocationFile: File
    get() = when {
      OS.isWindows -> roamingAppData / "Microsoft" / "Windows" / "Start Menu" / "Programs"
      OS.isMac -> home / "Applications"
      else -> (env("XDG_DATA_HOME")?.let(::File) ?: (home / ".local" / "share")) / "applications"
    }

  fun getApplicationsLocationFile(): File = applicationsLocationFile

  /** The roaming application data folder (%APPDATA% on Windows, the configuration folder elsewhere). */
  fun getAppRoamingDataLocationFile(): File = if (OS.isWindows) roamingAppData else configLocationFile

  /** The data folder shared by all users, where an administrator puts the program's configuration. */
  fun getSystemAppDataFile(): File = when {
    // Falls back to the usual ProgramData path when PROGRAMDATA is unset or blank.
    OS.isWindows -> File(env("PROGRAMDATA") ?: "C:\\ProgramData") / APP_FOLDER
    OS.isMac -> File("/Library/Application Support") / APP_FOLDER
    else -> File("/etc/xdg") / APP_FOLDER
  }

  fun getDesktopLocation(): File = home / "Desktop"

  fun getTempDir(): File = File(System.getProperty("java.io.tmpdir"))

  /** The program file that runs this process. */
  @get:JvmName("applicationFileValue")
  val applicationFile: File by lazy {
    // command() is empty when the system does not report it; the fallback is then the java
    // launcher of the running JRE.
    val command = ProcessHandle.current().info().command().orElse(null)
    File(command ?: (File(System.getProperty("java.home")) / "bin" / (if (OS.isWindows) "java.exe" else "java")).path)
  }

  fun getApplicationFile(): File = applicationFile

  /** The folder the program is installed in: on macOS its .app bundle, elsewhere the program file's folder. */
  @get:JvmName("applicationDirValue")
  val applicationDir: File by lazy {
    val folder = applicationFile.absoluteFile.parentFile
    // Walks up the parent folders to the nearest one whose name ends in .app, so
    // X.app/Contents/MacOS gives X.app. Without such a folder, the program's own folder is used.
    if (OS.isMac) generateSequence(folder) { it.parentFile }.firstOrNull { it.name.endsWith(".app") } ?: folder
    else folder
  }

  fun getApplicationDir(): File = applicationDir

  /** The first program of that name on the PATH (on Windows also with the PATHEXT extensions), or null. */
  fun findExecutable(name: String): File? {
    // On Windows the bare name is tried first, then each PATHEXT entry. For "git" that means git,
    // git.COM, git.EXE and so on, in each folder.
    val extensions = if (OS.isWindows) listOf("") + (env("PATHEXT") ?: ".COM;.EXE;.BAT;.CMD").split(';').filter { it.isNotEmpty() }
                     else listOf("")
    val given = File(name)
    // An absolute name is checked only as given, with the same extensions, and PATH is not
    // searched.
    if (given.isAbsolute) return extensions.map { File(name + it) }.firstOrNull { it.isFile && it.canExecute() }
    // Without PATH there is nowhere to search, so the answer is null.
    val path = env("PATH") ?: return null
    // Folders are tried in PATH order, and within each folder the extensions in order; the first
    // executable regular file wins.
    return path.split(File.pathSeparatorChar).asSequence()
      .filter { it.isNotEmpty() }
      .flatMap { dir -> extensions.asSequence().map { File(dir, name + it) } }
      .firstOrNull { it.isFile && it.canExecute() }
  }
}
