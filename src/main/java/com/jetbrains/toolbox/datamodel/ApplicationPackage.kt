/*
 * Models one platform download of a build, with the checksum and account data the downloader
 * needs. ApplicationPackage is read from the feed and written back with jsonx. RemotePatchItem and
 * the feed items expose their download data through DownloadableItem and RemoteSignatureItem,
 * mapping their own fields onto downloadUrl, downloadSize, checksums and auth. RemoteOs.current
 * maps the JVM's os.name onto the enum, lazily and once per run.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The download of one build for one OS: where it is, how it is packed and how it is started.
 */
@Serializable
data class ApplicationPackage(
  val os: RemoteOs = RemoteOs.Any,
  val type: ApplicationPackageType = ApplicationPackageType.Copy,
  val url: String = "",
  val size: Long = 0L,
  val checksums: List<RemoteChecksum> = emptyList(),
  /** Executable to start, relative to the install directory; empty when the package type says how. */
  val command: String = "",
  val arguments: List<String> = emptyList(),
  /** Leading directory levels dropped from the archive when it is unpacked. */
  val stripDirectories: Int = 0,
  /** What the machine must offer to run the build, as a query over its capabilities. */
  val requirements: JsonObject? = null,
  /** Entries added to the desktop file of the build's Linux launcher. */
  val osLinksPostfixes: Map<String, JsonElement>? = null,
  val authenticator: Authenticator? = null,
) {
  /** On macOS the application bundle sits under the install directory of these packages. */
  val lookingAppUnderInstallDir: Boolean
    get() = type == ApplicationPackageType.Dmg || type == ApplicationPackageType.Zip

  /**
   * jsonx writes defaults too, so every field appears. The cast holds because this class
   * serializes as a JSON object.
   */
  fun toJson(): JsonObject = jsonx.encodeToJsonElement(serializer(), this) as JsonObject
}

/** How a package is unpacked and run. */
@Serializable
enum class ApplicationPackageType { Copy, Zip, TarGz, Dmg, AppImage, Nsis, Run }

/** The OS that a package is built for; [Any] runs everywhere. */
@Serializable
enum class RemoteOs {
  Any, Windows, Mac, Linux;

  companion object {
    /** The OS this program runs on. */
    val current: RemoteOs by lazy {
      // Lower-cased so the prefixes match any casing: Windows 11 gives Windows, Mac OS X gives
      // Mac.
      val name = System.getProperty("os.name").lowercase()
      when {
        name.startsWith("windows") -> Windows
        // Everything not matched above, any other Unix included, counts as Linux.
        name.startsWith("mac") -> Mac
        else -> Linux
      }
    }
  }
}

/** A checksum of a download: the algorithm's name and the hex digest. */
@Serializable
data class RemoteChecksum(val alg: String, val value: String)

/** A download whose size and checksums are checked once it is on disk. */
interface RemoteSignatureItem {
  val downloadSize: Long
  val checksums: List<RemoteChecksum>
}

/** Something the program downloads, with the account that the server may ask for. */
interface DownloadableItem {
  val downloadUrl: String
  val downloadSize: Long
  val checksums: List<RemoteChecksum>
  val auth: Authenticator?
}

/** A binary patch from build [buildFrom] to build [buildTo] of an application. */
@Serializable
data class RemotePatchItem(
  val applicationType: String = "",
  val buildFrom: String = "",
  val buildTo: String = "",
  val url: String = "",
  val size: Long = 0L,
  override val checksums: List<RemoteChecksum> = emptyList(),
  val authenticator: Authenticator? = null,
) : DownloadableItem, RemoteSignatureItem {
  /**
   * The patch's own fields back the download interfaces.
   */
  override val downloadUrl: String get() = url
  override val downloadSize: Long get() = size
  override val auth: Authenticator? get() = authenticator
}

/** A service that the feed announces. */
@Serializable
data class ServiceInfo(val type: String = "", val url: String = "")
