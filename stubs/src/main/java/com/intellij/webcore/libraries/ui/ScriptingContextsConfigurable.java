// Stands in for the host IDE's API: the page listing which libraries apply where.
package com.intellij.webcore.libraries.ui;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import java.util.Map;

public class ScriptingContextsConfigurable implements Configurable {
  private final ScriptingLibraryMappings myMappings;

  public ScriptingContextsConfigurable(Project project, ScriptingLibraryMappings mappings) {
    myMappings = mappings;
  }

  @Override
  public String getDisplayName() {
    return "JavaScript Libraries Usage Scope";
  }

  @Override
  public JComponent createComponent() {
    StringBuilder text = new StringBuilder("<html>");
    for (Map.Entry<VirtualFile, ScriptingLibraryModel> entry : myMappings.getMappings().entrySet()) {
      text.append(entry.getKey() == null ? "Project" : entry.getKey().getPath()).append(": ").append(entry.getValue()).append("<br>");
    }
    return new JLabel(text.toString());
  }

  @Override
  public boolean isModified() {
    // This stub always reports no changes, so the settings dialog never enables Apply for this
    // page, unlike a real page that reports its edits.
    return false;
  }

  @Override
  public void apply() {
  }
}
