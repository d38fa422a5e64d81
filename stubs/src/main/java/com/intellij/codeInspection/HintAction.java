// Stands in for the host IDE's API: an action that may show a hint in the editor by itself.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;

public interface HintAction extends IntentionAction {
  boolean showHint(Editor editor);
}
