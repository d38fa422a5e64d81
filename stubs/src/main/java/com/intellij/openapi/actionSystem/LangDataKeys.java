// Stands in for the host IDE's API: data keys of the language parts.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.IdeView;

public class LangDataKeys extends CommonDataKeys {
  public static final DataKey<IdeView> IDE_VIEW = DataKey.create("IDEView");
  public static final DataKey<com.intellij.execution.configurations.RunProfile> RUN_PROFILE = DataKey.create("runProfile");
}
