/*
 * Builds local feed items for detected Visual Studio installations and later reads the hive and
 * instance id back out of them. makeVisualStudioFeedItem puts the hive into the package arguments
 * and gets the channel from getChannel. getHive reads the hive back from those arguments, and
 * getInstanceId reads the instance id back from the channel id. All fixed text comes from the
 * lazily built strings table, read by index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import java.io.File

class VisualStudio {
  companion object {
    private val VS_APP_TYPE = ""

    /**
     * Built on first access and read only by position, so every index used below must stay within
     * its 23 entries.
     */
    private val strings: Array<String> by lazy {
      arrayListOf<String>().also {
        it.add("") //0
        it.add("") //1
        it.add("") //2
        it.add("") //3
        it.add("") //4
        it.add("") //5
        it.add("") //6
        it.add("") //7
        it.add("") //8
        it.add("") //9
        it.add("") //10
        it.add("") //11
        it.add("") //12
        it.add("") //13
        it.add("") //14
        it.add("") //15
        it.add("") //16
        it.add("") //17
        it.add("") //18
        it.add("") //19
        it.add("") //20
        it.add("") //21
        it.add("") //22
      }.toTypedArray()
    }

    fun makeVisualStudioFeedItem(devenvExePath: File,
                                 version: String,
                                 hive: String,
                                 instanceId: String?,
                                 presentableVersion: String): LocalFeedItem {
      // A non-empty hive adds a suffix to the label and passes the hive as the argument after
      // strings[20]; an empty hive leaves out both the suffix and the arguments.
      val hiveArg = hive.isNotEmpty()
      val exp = if(hiveArg) strings[12] + hive + strings[9] else ""
      val arguments = if (hiveArg) listOf(strings[20], hive) else listOf()
      val applicationType = applicationTypeForVersion(version)
      val label = presentableVersion + exp

      val feedItem = RemoteFeedItem(
        applicationType = applicationType,
        version = presentableVersion,
        name = label,
        iconUrl = getIconUrlFromExe(devenvExePath),
        description = strings[21],
        build = version,
        majorVersion = ApplicationMajorVersion.MAX,
        quality = ApplicationQuality.default,
        `package` = ApplicationPackage(
          RemoteOs.Windows,
          ApplicationPackageType.Copy,
          "",
          0L,
          command = strings[10],
          arguments = arguments
        ))

      // Without a hive suffix the display name is the strings[0] prefix plus the version;
      // otherwise the version is first passed through replace and the hive suffix is appended.
      val displayName = if(exp.isEmpty()) {
        strings[0] + presentableVersion
      } else {
        val versionFixed = presentableVersion.replace(strings[15], strings[19])
        strings[1] + versionFixed + exp
      }
      // The channel comes from getChannel, so getInstanceId can later recover the instance id from
      // its channel id.
      return LocalFeedItem.detectedApplication(feedItem, devenvExePath.parent, getChannel(hive, instanceId), null, displayName)
    }

    fun getInstanceId(feedItem: LocalFeedItem): String? {
      val hive = getHive(feedItem)
      // A channel id equal to the hive or to strings[7] means no instance id; otherwise getChannel
      // built it as instanceId + hive, e.g. "a1" + "X" = "a1X", and removing the suffix "X"
      // returns "a1".
      val isMainHive = feedItem.channel.channelId == hive || feedItem.channel.channelId == strings[7]
      return if (isMainHive) null else feedItem.channel.channelId.removeSuffix(hive)
    }

    fun getHive(feedItem: LocalFeedItem): String {
      val arguments = feedItem.feedItem.`package`.arguments
      // Returns the argument that follows the strings[4] marker; if the marker is absent or is the
      // last argument, the result is an empty string.
      val indexOfHive = arguments.indexOf(strings[4])
      if (indexOfHive != -1 && indexOfHive < arguments.size - 1) {
        return arguments[indexOfHive + 1]
      }
      return ""
    }

    fun isVisualStudioApplicationType(applicationType: String) = applicationType.startsWith(strings[6])

    private fun applicationTypeForVersion(vsVersion: String) = strings[17] + vsVersion

    fun getChannel(hive: String, instanceId: String?): LocalChannel {
      val channelID =
        if (instanceId != null)
          "$instanceId$hive"
        else if (hive.isEmpty()) strings[16] else hive
      return LocalChannel(true, File(""), strings[17], channelID, false)
    }
  }
}
