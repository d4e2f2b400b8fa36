package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * What an installed IDE says about itself in the product descriptor next to its build file.
 */
@Serializable
data class ProductInfo(
  val version: String,
  val buildNumber: String,
  val productCode: String,
  /** Path of the product's SVG icon, relative to the descriptor's directory. */
  val svgIconPath: String? = null,
)
