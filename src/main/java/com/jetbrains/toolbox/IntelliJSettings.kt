package com.jetbrains.toolbox

import java.io.File

// Packed string table in two parts; every chunk after the first of a part is prefixed by its length as a character.
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
  val table = arrayOfNulls<String>(17)
  var count = 0

  fun unpack(packed: String, seed: Int, firstLength: Int) {
    var chunkLength = firstLength
    var position = -1
    while (true) {
      position++
      table[count++] = decrypt(seed, packed.substring(position, position + chunkLength).xor())
      position += chunkLength
      if (position >= packed.length) break
      chunkLength = packed[position].code
    }
  }

  unpack("", 65, 2)
  unpack("", 58, 6)
  table as Array<String>
}

private val ide_no_platform_update_property = strings[11]

val env_idea_vmoptions_file = strings[12] + (if (OS.isWindows()) strings[0] else "") + strings[10]

fun editVmOptions(path: File, editor: VmOptionsEditor.() -> Unit) {
  val vmOptions = VmOptionsEditor.readVmOptions(path)
  editor(vmOptions)
  vmOptions.save(path)
}

fun getCommonDataFolder(
  configPath: String?,
  systemPath: String?
): String {
  fun String.normalizeVmOptionsPath(): String {
    return trim().replace(strings[5], "")
        .replace("", "")
  }

  configPath?.takeIf { it.isNotBlank() }?.let { configPath ->
    systemPath?.takeIf { it.isNotBlank() }?.let { systemPath ->
      val dataDir = configPath.normalizeVmOptionsPath()
      val sysDir = systemPath.normalizeVmOptionsPath()

      val commonPath = dataDir.commonPrefixWith(sysDir)
      if (dataDir == commonPath + strings[7] && sysDir == commonPath + strings[14]) {
        return File(commonPath.trimEnd('/')).canonicalPath
      }
    }
  }

  return ""
}

fun getChannelVmOptionsPath(item: LiteLocalFeedItem): File {
  val d = item.applicationDir
  return d.parentFile.div(d.name + strings[13])
}
fun LiteLocalFeedItem.getVmOptionsPath(): File = getChannelVmOptionsPath(this)
fun LiteLocalFeedItem.getPluginsPath(): File {
  val d = applicationDir
  return d.parentFile.div(d.name + strings[8])
}

fun LiteLocalFeedItem.getConfigPath(): File? = IntelliJSettings.resolveIntellijConfigDirectory(this)

private fun decrypt(i: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val key = when (index % 7) {
      0 -> 12
      1 -> 83
      2 -> 78
      3 -> 80
      4 -> 112
      5 -> 120
      else -> 122
    }
    chars[index] = (chars[index].code xor (i xor key)).toChar()
  }
  return String(chars).intern()
}

private fun String.xor(): CharArray {
  val chars = this.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x7a).toChar()
  }
  return chars
}
