package com.jetbrains.nodejs.testRunner

import com.intellij.ui.layout.ComponentPredicate
import javax.swing.DefaultComboBoxModel
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/** The choices of the editor's Language field. */
class NodeJsTestRunnerLanguageSettingModel :
  DefaultComboBoxModel<NodeJsTestRunnerLanguageSetting>(NodeJsTestRunnerLanguageSetting.entries.toTypedArray()) {

  /**
   * This is null when nothing is selected, because the cast is to a nullable type.
   */
  val selected: NodeJsTestRunnerLanguageSetting?
    get() = selectedItem as NodeJsTestRunnerLanguageSetting?

  /** Whether the chosen language meets the condition; its listeners are told again each time the choice changes. */
  fun selectedItemMatches(predicate: (NodeJsTestRunnerLanguageSetting?) -> Boolean): ComponentPredicate = object : ComponentPredicate() {
    override fun invoke(): Boolean = predicate(selected)

    override fun addListener(listener: (Boolean) -> Unit) {
      addListDataListener(object : ListDataListener {
        // DefaultComboBoxModel reports a selection change as contentsChanged with indexes -1 and
        // -1. So only this callback re-evaluates the predicate; adding or removing items does not
        // notify.
        override fun contentsChanged(e: ListDataEvent) = listener(invoke())

        override fun intervalAdded(e: ListDataEvent) {}

        override fun intervalRemoved(e: ListDataEvent) {}
      })
    }
  }
}
