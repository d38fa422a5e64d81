package com.jetbrains.nodejs.remote

import com.intellij.execution.ExecutionException
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions
import com.intellij.javascript.nodejs.interpreter.NodeTargetRunSetup
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.remote.CredentialsType
import com.intellij.remote.ext.CredentialsCase

/**
 * Builds the run setup of remote interpreters whose connection is of one kind (registered under NodeJS.remoteTargetRunSetupFactory).
 */
interface NodeRemoteTargetRunSetupFactory<T> {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<NodeRemoteTargetRunSetupFactory<*>> = ExtensionPointName.create("NodeJS.remoteTargetRunSetupFactory")
  }

  /**
   * Compared with the interpreter's remoteConnectionType to decide whether this factory applies to
   * it.
   */
  fun credentialType(): CredentialsType<T>

  fun targetEnvironmentType(): TargetEnvironmentType<*>

  @Throws(ExecutionException::class)
  fun createTargetRunSetup(project: Project, data: NodeJSRemoteSdkAdditionalData, options: NodeTargetRunOptions, credentials: T): NodeTargetRunSetup
}

/** The kind of target the factory runs the interpreter on; null when the interpreter's connection is not of the factory's kind. */
fun getTargetEnvironmentType(factory: NodeRemoteTargetRunSetupFactory<*>, data: NodeJSRemoteSdkAdditionalData): TargetEnvironmentType<*>? =
  if (factory.credentialType() == data.remoteConnectionType) factory.targetEnvironmentType() else null

/** The factory's setup for the interpreter; null when the interpreter's connection is not of the factory's kind. */
@Throws(ExecutionException::class)
fun <T> createTargetRunSetup(factory: NodeRemoteTargetRunSetupFactory<T>,
                             project: Project,
                             data: NodeJSRemoteSdkAdditionalData,
                             options: NodeTargetRunOptions): NodeTargetRunSetup? {
  // A var is needed because the setup is set from inside the case lambda. It stays null when
  // switchOnConnectionType meets another connection type.
  var setup: NodeTargetRunSetup? = null
  data.switchOnConnectionType(CredentialsCase.create(factory.credentialType()) { setup = factory.createTargetRunSetup(project, data, options, it) })
  return setup
}
