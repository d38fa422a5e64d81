/*
 * Adds a path mappings editor to the main editor of Node run configurations whose interpreter is
 * remote over SSH or Vagrant, and checks those mappings. getRemoteData decides applicability and
 * is called again on every check. Validation asks NodePathMappingsFetcher for mappings with a
 * one-second limit. Any problem the editor's mappings field reports is stored and raised only as a
 * warning when the editor is applied.
 */
package com.jetbrains.nodejs.remote

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.configurations.RuntimeConfigurationWarning
import com.intellij.javascript.nodejs.execution.AbstractNodeTargetRunProfile
import com.intellij.javascript.nodejs.execution.runConfiguration.AbstractNodeRunConfigurationExtension
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.FormBuilder
import com.jetbrains.nodejs.NodeJSBundle
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil

import java.util.concurrent.TimeUnit

import javax.swing.JComponent

class NodeSshVagrantRunConfigurationExtension : AbstractNodeRunConfigurationExtension() {
  companion object {
    private fun getRemoteData(configuration: AbstractNodeTargetRunProfile): NodeJSRemoteSdkAdditionalData? {
      // A failure to load the SDK data is treated like a non-remote interpreter, so the extension
      // is simply not applied instead of breaking the editor.
      try {
        val data = findRemoteSdkAdditionalData(configuration.project, configuration.interpreter)
        if (data != null && RemoteSdkUtil.isSshOrVagrantCredentialType(
            data.remoteConnectionType)) {
          return data
        }
      }
      catch (ignored: ExecutionException) {
      }
      return null
    }
  }

  override fun isApplicableFor(configuration: AbstractNodeTargetRunProfile) = getRemoteData(configuration) != null

  override fun shouldExtendMainEditor() = true

  override fun <P : AbstractNodeTargetRunProfile> createEditor(configuration: P): SettingsEditor<P> = RemoteMappingsEditor(configuration)

  override fun getEditorTitle(): String? = null

  @Throws(RuntimeConfigurationException::class)
  override fun checkConfiguration(configuration: AbstractNodeTargetRunProfile) {
    val data = getRemoteData(configuration)
    if (data != null) {
      val fetcher = NodePathMappingsFetcher.getInstance(configuration.project)
      try {
        // Waits at most 1000 ms; a null result skips the empty check, while an empty mapping set
        // is an error.
        val oldMappings = fetcher.calcPathMappingsOrGetLastResult(data, 1000, TimeUnit.MILLISECONDS)
        if (oldMappings != null && oldMappings.isEmpty) {
          throw RuntimeConfigurationError(NodeJSBundle.message("dialog.message.path.mappings.for.selected.interpreter.are.set"))
        }
      }
      catch (e: ExecutionException) {
        // Failures while fetching become a configuration error that carries the exception's
        // message.
        throw RuntimeConfigurationError(NodeJSBundle.message("dialog.message.error.during.checking.remote.mappings", e.message))
      }
    }
  }

  private class RemoteMappingsEditor<T : AbstractNodeTargetRunProfile> constructor(private val configuration: T) : SettingsEditor<T>() {
    /**
     * Set by the mappings field's error callback; null means no problem is pending.
     */
    private var delayedRemoteProblem: String? = null
    /**
     * Both lateinit fields are set only in createEditor, so reset and dispose must not run before
     * it.
     */
    private lateinit var disposable: Disposable
    private lateinit var mappingsFieldPeer: NodePathMappingsFieldPeer

    /**
     * Points the mappings field at the interpreter of the configuration being reset from, so a
     * changed interpreter shows its own mappings.
     */
    protected override fun resetEditorFrom(s: T) {
      mappingsFieldPeer.updateInterpreter(s.interpreter)
    }

    @Throws(ConfigurationException::class)
    override fun applyEditorTo(s: T) {
      // warning at worst
      if (delayedRemoteProblem != null) throw RuntimeConfigurationWarning(delayedRemoteProblem!!)
    }

    override fun createEditor(): JComponent {
      val remoteMappingsLabel = JBLabel(NodeJSBundle.message("label.path.mappings"))
      disposable = Disposer.newDisposable()
      // Each reported problem is stored and fireEditorStateChanged is called, so the editor
      // revalidates and applyEditorTo picks up the new value.
      mappingsFieldPeer = createRemoteMappingsField(configuration.project, disposable, { remoteProblem: String? ->
        delayedRemoteProblem = remoteProblem
        fireEditorStateChanged()
      })
      val formBuilder = FormBuilder()
      formBuilder.addLabeledComponent(remoteMappingsLabel, mappingsFieldPeer.mappingsFieldWithBrowseButton)
      return formBuilder.panel
    }

    override fun disposeEditor() {
      // Disposing this also releases the mappings field, which was registered with the same
      // disposable.
      Disposer.dispose(disposable)
    }
  }
}
