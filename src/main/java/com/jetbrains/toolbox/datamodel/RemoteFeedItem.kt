/*
 * Describes one build from the download feed and how builds are ordered. RemoteFeedItem is decoded
 * with jsonx and forwards its download data to its package, so it is downloaded and checked the
 * same way as a patch. It also builds display names from name, version and build. compareByVersion
 * sorts newest first by passing its arguments to compareBuilds in swapped order. Expiration dates
 * go through InstantIsoSerializer as ISO-8601 text.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import java.time.Instant

/**
 * One build of an application as the download feed describes it; the same JSON is kept next to
 * every installed build.
 */
@Serializable
data class RemoteFeedItem(
  /** Application the build belongs to; all builds and channels of a tool share it. */
  val applicationType: String = "",
  /** Stable id of the tool for the usage statistics. */
  val toolId: String = "",
  val name: String = "",
  val description: String = "",
  /** Release notes of the build. */
  val whatsNew: String? = null,
  /** Presentable version, for instance a year and a release. */
  val version: String = "",
  val build: String = "",
  val majorVersion: ApplicationMajorVersion = ApplicationMajorVersion.MAX,
  val quality: ApplicationQuality = ApplicationQuality.default,
  val iconUrl: String = "",
  val `package`: ApplicationPackage = ApplicationPackage(),
  /** Application types that this one replaces. */
  val supersededTypes: List<String> = emptyList(),
  @Serializable(with = InstantIsoSerializer::class)
  val expirationDate: Instant? = null,
  val licenseAgreement: LicenseAgreement? = null,
  val activation: Activation? = null,
  val intelliJPlatform: IntelliJPlatformData? = null,
  val resharper: ReSharper? = null,
  val uninstall: Uninstall? = null,
  val postInstallSteps: List<AdditionalInstallStep> = emptyList(),
  val beforeUninstallSteps: List<AdditionalInstallStep> = emptyList(),
) : DownloadableItem, RemoteSignatureItem {

  /** Arguments of the ReSharper installer for this build. */
  @Serializable
  data class ReSharper(
    val firstInstallArgs: List<String> = emptyList(),
    val subsequentInstallArgs: List<String> = emptyList(),
    val uninstallArgs: List<String> = emptyList(),
  )

  /** What happens when the application is uninstalled. */
  @Serializable
  data class Uninstall(val feedback: UninstallFeedback? = null)

  override val downloadUrl: String get() = `package`.url
  override val downloadSize: Long get() = `package`.size
  override val checksums: List<RemoteChecksum> get() = `package`.checksums
  override val auth: Authenticator? get() = `package`.authenticator

  val presentableFullName: String get() = name
  /**
   * With name X and an empty version the result is X; with version 1.2 it is X 1.2, and the next
   * line then gives X 1.2 (3.4) for build 3.4.
   */
  val presentableFullNameAndVersion: String get() = if (version.isEmpty()) name else "$name $version"
  val presentableFullNameAndVersionAndBuild: String get() = "$presentableFullNameAndVersion ($build)"
  val presentableDescription: String get() = description

  fun qualityOrder(): Int = quality.order

  /**
   * An item missing either its application type or its build is not usable; the all-default value
   * is one such item.
   */
  fun isValid(): Boolean = applicationType.isNotEmpty() && build.isNotEmpty()

  /** The same tool build: same application type and build number. */
  fun isEqualByID(other: RemoteFeedItem): Boolean = applicationType == other.applicationType && build == other.build

  /**
   * Every field is written, defaults included, because jsonx sets encodeDefaults.
   */
  fun toJson(): JsonObject = jsonx.encodeToJsonElement(serializer(), this) as JsonObject

  companion object {
    /** Newest build first. */
    val compareByVersion: Comparator<RemoteFeedItem> = Comparator { a, b -> compareBuilds(b.build, a.build) }
  }
}

/** Compares two build numbers part by part, numerically where both parts are numbers. */
internal fun compareBuilds(a: String, b: String): Int {
  // Dots and hyphens both separate parts, so 1.2-3 has the parts 1, 2 and 3.
  val left = a.split('.', '-')
  val right = b.split('.', '-')
  for (i in 0 until maxOf(left.size, right.size)) {
    // When one build runs out of parts first it is the older: 241.1 against 241.1.5 returns -1
    // here.
    val l = left.getOrNull(i) ?: return -1
    val r = right.getOrNull(i) ?: return 1
    val ln = l.toLongOrNull()
    val rn = r.toLongOrNull()
    // Numeric parts compare as numbers, so 241.10 is newer than 241.9. If either part is not a
    // number, as in 1.a against 1.2, the two parts compare as strings.
    val c = if (ln != null && rn != null) ln.compareTo(rn) else l.compareTo(r)
    if (c != 0) return c
  }
  return 0
}

/** Reads and writes an instant as ISO-8601 text. */
object InstantIsoSerializer : KSerializer<Instant> {
  override val descriptor = PrimitiveSerialDescriptor("java.time.Instant", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toISOString())
  /**
   * Text that is not a valid ISO instant fails with DateTimeParseException.
   */
  override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
