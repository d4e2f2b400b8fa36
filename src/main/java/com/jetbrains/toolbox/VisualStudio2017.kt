/*
 * Collects the installed Visual Studio 2017-and-later instances through a native enumeration
 * callback into a list of VisualStudio2017Instance records. Any Throwable from that call is logged
 * as a warning and yields an empty list.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

object VisualStudio2017 {
  private val strings: Array<String> by lazy {
    arrayListOf<String>().also {
      it.add("") //0
      it.add("") //1
      it.add("") //2
      it.add("") //3
      it.add("") //4
      it.add("") //5
    }.toTypedArray()
  }

  fun enumerateInstances() : List<VisualStudio2017Instance>  =
    try {
      val list = arrayListOf<VisualStudio2017Instance>()
      // The callback runs once per instance; each value is converted with toString and the display
      // name is trimmed.
      NativeInteropWin32.enumerateVisualStudio2017PlusInstances { instanceId, displayName, version, installPath ->
        list.add(VisualStudio2017Instance(instanceId.toString(), displayName.toString().trim(), version.toString(), installPath.toString()))
      }
      list
    }
    catch (ex: Throwable) {
      Logger.warn(ex, strings[0])
      emptyList()
    }
}
