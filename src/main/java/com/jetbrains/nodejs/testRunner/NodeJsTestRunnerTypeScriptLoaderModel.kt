package com.jetbrains.nodejs.testRunner

import javax.swing.DefaultComboBoxModel

/** The choices of the editor's TypeScript loader field. */
class NodeJsTestRunnerTypeScriptLoaderModel :
  DefaultComboBoxModel<NodeJsTestRunnerTypeScriptLoader>(NodeJsTestRunnerTypeScriptLoader.entries.toTypedArray()) {

  /**
   * This is null when nothing is selected, because the cast is to a nullable type.
   */
  val selected: NodeJsTestRunnerTypeScriptLoader?
    get() = selectedItem as NodeJsTestRunnerTypeScriptLoader?
}
