/*
 * Describes extra commands that run after installing or before uninstalling a build, as read from
 * the feed. Both a step and each of its commands carry extra environment variables and optional
 * IDE folder and .vmoptions preparation. The plus operators add one variable and return a new
 * copy, leaving the receiver unchanged, so an environment can be built up with + without sharing
 * state. Command.getArguments replaces each variable key in every argument in the map's iteration
 * order, so a value that itself contains a later key gets replaced again.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * A step that the feed asks to run after a build is installed or before it is uninstalled: a list
 * of commands, with the environment they get and, for IDEs, the folders they work on.
 *
 * @property enabled whether the step runs when the user made no choice for it
 * @property required a failure of the step fails the whole install or uninstall
 */
@Serializable
data class AdditionalInstallStep(
  val id: String,
  val enabled: Boolean = true,
  val required: Boolean = false,
  val progress: Progress = Progress(),
  val commands: List<Command> = emptyList(),
  override val additionalEnvironmentVariables: Map<String, String> = emptyMap(),
  override val intellijOptions: IntelliJOptions? = null,
) : WithAdditionalEnvironmentVariables<AdditionalInstallStep> {
  /**
   * Adding a key that is already present replaces its value: with A=1, plus (A to 2) yields a copy
   * with A=2.
   */
  override operator fun plus(variable: Pair<String, String>): AdditionalInstallStep =
    copy(additionalEnvironmentVariables = additionalEnvironmentVariables + variable)

  /** What the progress shows while the step runs. */
  @Serializable
  data class Progress(val visible: Boolean = false, val message: String = "")

  /**
   * One command of a step; an empty [executable] starts the application itself, a relative one
   * is found in the application's directory.
   */
  @Serializable
  data class Command(
    val executable: String = "",
    val arguments: List<String> = emptyList(),
    override val additionalEnvironmentVariables: Map<String, String> = emptyMap(),
    override val intellijOptions: IntelliJOptions? = null,
  ) : WithAdditionalEnvironmentVariables<Command> {
    /** The arguments with each key of [variables] replaced by its value. */
    fun getArguments(variables: Map<String, String>): List<String> =
      arguments.map { argument -> variables.entries.fold(argument) { text, (key, value) -> text.replace(key, value) } }

    // Same rule as the step's operator: a copy with the pair added, an existing key overwritten.
    override operator fun plus(variable: Pair<String, String>): Command =
      copy(additionalEnvironmentVariables = additionalEnvironmentVariables + variable)
  }

  /**
   * How an IDE is prepared for a step: config folders copied or created for it, options added to
   * its .vmoptions and the environment variable that points it at that file.
   */
  @Serializable
  data class IntelliJOptions(
    val dirsToCopy: List<String> = emptyList(),
    val dirsToCreate: List<String> = emptyList(),
    val additionalVmoptionsContent: String = "",
    val vmoptionsEnvironmentVariable: String? = null,
  )
}
