// Stand-in for the maker's Toolbox Enterprise machine-config library (not available here): the members that the
// program uses, with a plain JSON file format of its own (see TbeMachineConfigFactory).
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

/** The Toolbox Enterprise server this machine belongs to. */
interface TbeMachineConfig {
    val companyName: String
    val companyLogoUrl: String?
    val httpsTrustStore: List<X509Certificate>
    val tbeServerUrl: String
}
