/*
 * Self-typed: plus returns the implementing type T, so chained additions keep the concrete type.
 */
package com.jetbrains.toolbox.datamodel

/** Something run with extra environment variables; `this + (name to value)` is a copy with one more. */
interface WithAdditionalEnvironmentVariables<T : WithAdditionalEnvironmentVariables<T>> {
  /**
   * Kept alongside intellijOptions so a runner can apply both.
   */
  val additionalEnvironmentVariables: Map<String, String>

  /** How an IDE is prepared for it, when it runs an IDE. */
  val intellijOptions: AdditionalInstallStep.IntelliJOptions?

  operator fun plus(variable: Pair<String, String>): T
}
