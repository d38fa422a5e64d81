/*
 * Builds the settings form for a Node.js test runner run configuration and copies values between
 * that form and the configuration's settings object. The init block creates every field, then lays
 * them all out in one Kotlin UI DSL panel. resetEditorFrom fills each field from the stored
 * settings. applyEditorTo reads the fields back into a fresh NodeJsTestRunnerRunSettings.Builder
 * and swaps the built result into the configuration. createEditor only hands out the panel already
 * built in init, so the fields exist before any reset or apply call.
 */
package com.jetbrains.nodejs.testRunner

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField
import com.intellij.javascript.testing.runScope.JsTestRunScopeComponent
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.SwingHelper
import com.intellij.util.ui.UIUtil
import com.intellij.webcore.ui.PathShortener
import com.jetbrains.nodejs.NodeJSBundle

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class NodeJsTestRunnerRunConfigurationEditor(project: Project) : SettingsEditor<NodeJsTestRunnerRunConfiguration>() {

  private val interpreterField: NodeJsInterpreterField
  private val nodeOptionsEditor: RawCommandLineEditor
  private val workingDirComponent: TextFieldWithBrowseButton
  private val envVarsComponent: EnvironmentVariablesTextFieldWithBrowseButton
  private val languageModel: NodeJsTestRunnerLanguageSettingModel
  private val typeScriptLoaderModel: NodeJsTestRunnerTypeScriptLoaderModel
  private val scopeComponent: JsTestRunScopeComponent
  private val panel: JPanel

  init {
    interpreterField = NodeJsInterpreterField(project)
    // withMonospaced(false) shows the option text in the regular font rather than a monospaced
    // one.
    nodeOptionsEditor = RawCommandLineEditor().withMonospaced(false)
    workingDirComponent = createWorkingDirComponent(project)
    envVarsComponent = EnvironmentVariablesTextFieldWithBrowseButton()
    languageModel = NodeJsTestRunnerLanguageSettingModel()
    typeScriptLoaderModel = NodeJsTestRunnerTypeScriptLoaderModel()
    val envVariablesLabelText = JavaScriptBundle.message("rc.environmentVariables.label")
    // The scope component lines up its labels with the width of the environment variables label
    val envVariablesLabelWidth = JLabel(UIUtil.removeMnemonic(envVariablesLabelText)).preferredSize.width
    // The label width must be measured before this call, which is why the environment variables
    // label text is resolved first and reused for its own row below.
    scopeComponent = JsTestRunScopeComponent(project, envVariablesLabelWidth, true)
    panel = panel {
      row(NodeJsInterpreterField.getLabelTextForComponent()) {
        cell(interpreterField)
          .align(Align.FILL)
      }
      row(NodeJSBundle.message("rc.nodejs.test.runner.language_setting")) {
        comboBox(languageModel)
      }
      row(NodeJSBundle.message("rc.nodejs.test.runner.type_script_loader")) {
        comboBox(typeScriptLoaderModel)
      }.visibleIf(languageModel.selectedItemMatches {
        it == NodeJsTestRunnerLanguageSetting.TYPE_SCRIPT
      })
      row(JavaScriptBundle.message("rc.nodeOptions.label")) {
        cell(nodeOptionsEditor)
          .align(Align.FILL)
      }
      row(JavaScriptBundle.message("rc.workingDirectory.label")) {
        cell(workingDirComponent)
          .align(Align.FILL)
      }
      row(envVariablesLabelText) {
        cell(envVarsComponent)
          .align(Align.FILL)
      }
      separator()
      row {
        cell(scopeComponent.component)
          .align(Align.FILL)
      }
    }
  }

  override fun resetEditorFrom(runConfiguration: NodeJsTestRunnerRunConfiguration) {
    val settings = runConfiguration.settings
    interpreterField.interpreterRef = settings.interpreterRef
    nodeOptionsEditor.text = settings.nodeOptions
    // Stored paths are shown with the platform's separators, so on Windows "C:/proj/tests" appears
    // as "C:\proj\tests".
    workingDirComponent.text = FileUtil.toSystemDependentName(settings.workingDir)
    envVarsComponent.data = settings.envData
    scopeComponent.resetEditorFrom(settings.scope)
    languageModel.selectedItem = settings.language
    typeScriptLoaderModel.selectedItem = settings.typeScriptLoader
  }

  override fun applyEditorTo(runConfiguration: NodeJsTestRunnerRunConfiguration) {
    val builder = NodeJsTestRunnerRunSettings.Builder()
    builder.interpreterRef = interpreterField.interpreterRef
    builder.nodeOptions = nodeOptionsEditor.text
    // The field has path shortening enabled in createWorkingDirComponent, so its visible text may
    // be shortened; getAbsolutePath turns it back into a full path before storing.
    builder.workingDir = PathShortener.getAbsolutePath(workingDirComponent.textField)
    builder.envData = envVarsComponent.data
    builder.scope = scopeComponent.scope
    // An empty combo selection falls back to DEFAULT instead of storing null.
    builder.language = languageModel.selected ?: NodeJsTestRunnerLanguageSetting.DEFAULT
    // The loader is saved even when its row is hidden because the language is not TYPE_SCRIPT.
    builder.typeScriptLoader = typeScriptLoaderModel.selected ?: NodeJsTestRunnerTypeScriptLoader.DEFAULT
    // The whole settings object is replaced, so any value not set on the builder above is not
    // taken from the previous settings.
    runConfiguration.settings = builder.build()
  }

  /**
   * Each call returns the same panel instance built in init.
   */
  override fun createEditor(): JComponent = panel

  private fun createWorkingDirComponent(project: Project): TextFieldWithBrowseButton {
    val component = TextFieldWithBrowseButton()
    PathShortener.enablePathShortening(component.textField, null)
    val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
      .withTitle(JavaScriptBundle.message("rc.workingDirectory.browseDialogTitle"))
    // Adds path completion to the text field and a browse dialog limited to choosing one folder.
    SwingHelper.installFileCompletionAndBrowseDialog(project, component, descriptor)
    return component
  }
}
