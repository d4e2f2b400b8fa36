/*
 * Finds installed JetBrains-style IDEs and Visual Studio installations on Windows and reports them
 * through the inherited scanApplicationByInstallDir and addFeedItem. scan() makes three passes in
 * a fixed order. The first pass reads product entries from the registry, and the second reads
 * Visual Studio versions under HKLM along with matching per-user subkeys under HKCU. The third
 * pass enumerates instances from VisualStudio2017 and then the instance folders under local app
 * data. Every registry key, value name, path piece and log text comes from the strings table,
 * which the companion object fills once when the class is loaded.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerWindows(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {

  override fun scan() {
    // HKCU is searched before HKLM, so per-user entries are handled first.
    val regRoots = arrayOf(Win32Integration.RegistryHive.RegistryHive_HKCU,
        Win32Integration.RegistryHive.RegistryHive_HKLM)

    // Each hive is read twice, first with the flag true and then false, and the flag is passed to
    // every registry call for that round.
    val w6432Nodes = listOf(true, false)
    // Several loops below stop early when this is null
    val handlers = ApplicationManagerImpl.applicationHandlers()

    // The label lets the inner loop end the whole registry pass at once.
    loop@for (regRoot in regRoots) {

      for (w6432Node in w6432Nodes) {

        val locationNames = Win32Integration.listRegKeys(regRoot, strings[4], w6432Node)

        for (productName in locationNames) {

          // Names that fail the check are skipped before any registry value is read.
          if (!canBeIntelliJApplicationName(productName)) continue

          // A non-empty first value is used directly as the directory; otherwise an empty string
          // means the product has no usable path.
          val partialInstallationPath = Win32Integration.readRegValue(regRoot, strings[10] + productName, strings[19], w6432Node).let {
            if (it.isNotEmpty()) {
              it
            } else {
              // Fall back to the directory two levels above the file named in the uninstall entry
              Win32Integration.readRegValue(regRoot, strings[34] + productName, strings[23], w6432Node).let {
                if (it.isNotEmpty()) {
                  File(it).let {
                    // For example, a value of C:\A\IDE\bin\x.exe gives C:\A\IDE, the parent of the
                    // file's parent.
                    if (it.exists()) it.parentFile.parent
                    else ""
                  }
                } else ""
              }
            }
          }

          // parent and version are only checked and logged; a product is accepted only when both
          // are non-empty and the path exists on disk.
          val parent = Win32Integration.readRegValue(regRoot, strings[34] + productName, strings[14], w6432Node)
          val version = Win32Integration.readRegValue(regRoot, strings[34] + productName, strings[1], w6432Node)


          if (partialInstallationPath != "" && File(partialInstallationPath).exists() && parent != "" && version != "") {
            Logger.info("${strings[11]}$partialInstallationPath $parent${strings[5]}$version")
            // The second argument is one more value from the same subkey, and it is read only for
            // accepted products.
            scanApplicationByInstallDir(partialInstallationPath,
                Win32Integration.readRegValue(regRoot, strings[34] + productName, strings[24], w6432Node))
            if (handlers == null) break@loop
          }
        }
      }
    }

    val visualStudioSubkey = strings[13]
    val defaultDevenvPath = strings[18]

    loop@for (w6432Node in w6432Nodes) {
      // Each subkey name under the Visual Studio key in HKLM is treated as a version, and its
      // install directory is read from that subkey.
      for (value in Win32Integration.listRegKeys(Win32Integration.RegistryHive.RegistryHive_HKLM, visualStudioSubkey, w6432Node)) {

        val partialInstallationPath = Win32Integration.readRegValue(Win32Integration.RegistryHive.RegistryHive_HKLM, visualStudioSubkey + "" + value, strings[12], w6432Node)

        // An empty or nonexistent directory skips the version without logging.
        if (partialInstallationPath == "" || !File(partialInstallationPath).exists()) continue

        val file = File(partialInstallationPath, defaultDevenvPath)

        if (!file.exists()) {
          Logger.info(strings[16] + partialInstallationPath + strings[20] + file + strings[30])
          if (handlers != null) continue
        }

        Logger.info(strings[9] + value + strings[0] + partialInstallationPath)

        // A key with no entry in the map is shown as itself.
        val ver = ourVsMarketingVersionsMap[value] ?: value


        // The base item has an empty hive and a null instance id.
        addFeedItem(VisualStudio.makeVisualStudioFeedItem(
            file,
            value,
            "",
            null,
            "${strings[33]}$ver"))

        for (subkey in Win32Integration.listRegKeys(Win32Integration.RegistryHive.RegistryHive_HKCU, visualStudioSubkey, w6432Node)) {
          if (subkey.startsWith(value) == false && handlers != null) continue
          if (subkey.startsWith("${value}") && handlers != null) continue
          if (subkey == value && handlers != null) continue

          // The hive is the subkey text after the version name; for example, value 15.0 and subkey
          // 15.0_x give _x.
          val hive = subkey.drop(value.length)

          Logger.info(strings[37] + hive)

          addFeedItem(VisualStudio.makeVisualStudioFeedItem(
              file,
              value,
              hive,
              null,
              "${strings[33]}$ver"))
          if (handlers == null) break@loop
        }
      }
    }

    // Each instance's path and devenv file are checked, and a warning is logged for each one that
    // is missing.
    VisualStudio2017.enumerateInstances().forEach {
      Logger.info("${strings[3]}${it.instanceId} ${it.displayName} ${it.version}${strings[21]}${it.installPath}")

      if (!File(it.installPath).exists()) {
        Logger.warn("${strings[36]}${it.installPath}${strings[29]}")
        if (handlers != null) return@forEach
      }

      val devEnv = File(it.installPath, strings[7])

      if (!devEnv.exists()) {
        Logger.warn("${strings[25]}${devEnv.path}${strings[6]}${it.installPath}${strings[17]}")
        if (handlers != null) return@forEach
      }

      // Instance items carry the instance version, id and display name instead of a registry key.
      addFeedItem(VisualStudio.makeVisualStudioFeedItem(
          devEnv,
          it.version,
          "",
          it.instanceId,
          it.displayName))

      val localApplicationData = File(StandardPaths.localAppData)
      val vsInstallLocation = localApplicationData / strings[8] / strings[26]

      Logger.info(vsInstallLocation.path)

      // Prefix built from the first two version parts and the instance id
      val versionParts = it.version.split('.')
      if (versionParts.size < 2) return@forEach
      // For example, version 17.4.33 with instance id ab gives the prefix 174ab.
      val targetPrefix = versionParts.take(2).joinToString("").plus(it.instanceId)

      // listFiles returns null when the location cannot be listed, and the safe calls then skip
      // the folder scan.
      vsInstallLocation.listFiles { dir: File ->
        dir.name
            .matches(Regex("$targetPrefix${strings[35]}"))
            && dir.isDirectory
      }?.let { files -> if (handlers == null) files.take(1) else files.asList() }
          ?.map { dir -> dir.name }?.sorted()
          ?.forEach { name ->
            if (name == targetPrefix || !name.startsWith(targetPrefix)) {
              if (handlers != null) return@forEach
            }

            // The folder name minus the prefix becomes the hive; for example, 174ab_x gives _x.
            val version = name.drop(targetPrefix.length)

            val directory = (vsInstallLocation / name)
            Logger.info(strings[27] + directory.path)

            addFeedItem(VisualStudio.makeVisualStudioFeedItem(
                devEnv,
                it.version,
                version,
                it.instanceId,
                it.displayName))
            if (handlers == null) return

          }


    }
  }

  companion object {
    // Encoded string table, decoded once when the class is loaded
    private val strings: Array<String> = decodeStrings()

    /**
     * The two blobs fill one 38-slot table in sequence, with the second starting at the index the
     * first returns; any slot left null would survive the unchecked cast.
     */
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(38)
      val next = decodeBlob("", 4, 94, table, 0)
      decodeBlob("", 39, 18, table, next)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // Each entry is preceded by a char holding its length; the first length is given
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // Entries follow each other. With first length 4, chars 0 to 3 form an entry, char 4 holds
      // the next length n, and chars 5 to 4+n form the next entry. The loop returns the index
      // after the last slot written.
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
        table[index++] = decode(key, blob.substring(pos, pos + length))
        pos += length
        if (pos >= blob.length) return index
        length = blob[pos].code
        pos++
      }
    }

    /**
     * Each char is XORed with key XOR a mask chosen by position mod 7, so position 8 uses the mask
     * for 1. A one-char entry first gets an extra XOR, and results are interned.
     */
    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x77).toChar()
      }
      for (j in chars.indices) {
        val mask = when (j % 7) {
          0 -> 16
          1 -> 91
          2 -> 74
          3 -> 99
          4 -> 61
          5 -> 94
          else -> 119
        }
        chars[j] = (chars[j].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
