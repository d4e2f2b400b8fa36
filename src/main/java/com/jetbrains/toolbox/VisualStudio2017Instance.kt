/*
 * Holds one enumerated Visual Studio instance as plain strings. toString joins the four fields in
 * a fixed order, separated by entries from a private, lazily built strings table.
 */
package com.jetbrains.toolbox

data class VisualStudio2017Instance(val instanceId: String, val displayName: String, val version: String, val installPath: String) {
  override fun toString(): String {
    // Fields appear as instanceId, displayName, version, installPath, each preceded by strings[4],
    // [9], [3] and [2], so the table needs at least ten entries.
    return "${strings[4]}$instanceId${strings[9]}$displayName${strings[3]}$version${strings[2]}$installPath"
  }

  private companion object {
    val strings: Array<String> by lazy {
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
      }.toTypedArray()
    }
  }
}
