/*
 * Supplies a fixed machine configuration whose server URL is the given host, with no logo and no
 * extra trusted certificates. The company name is computed once when the file loads, by running a
 * string through the two private helpers in order.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.security.cert.X509Certificate

private val defaultCompanyName = decryptName(61, toNameChars(""))

/**
 * Each instance differs only in tbeServerUrl; companyName is shared by all of them.
 */
class AdminMachineConfig(host: String) : TbeMachineConfig {
  override val companyName: String = defaultCompanyName
  override val companyLogoUrl: String? = null
  override val httpsTrustStore: List<X509Certificate> = emptyList()
  override val tbeServerUrl: String = host
}

/**
 * Only a one-character input is changed, by XOR of its code with 0x39; longer inputs pass through.
 */
private fun toNameChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x39).toChar()
  }
  return chars
}

private fun decryptName(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 56
      1 -> 115
      2 -> 87
      3 -> 86
      4 -> 30
      5 -> 9
      else -> 57
    }
    // Key 61 at index 0 gives 61 xor 56 = 5, so the first char's code is XORed with 5.
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
