// Stands in for the host IDE's API: file fields with a browse dialog, and a history list computed when it opens.
package com.intellij.webcore.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.NotNullProducer;

import java.util.List;

public final class SwingHelper {
  private SwingHelper() {
  }

  /** Each time the list opens, its items are the ones the producer gives then; the text stays. */
  public static void addHistoryOnExpansion(TextFieldWithHistory textFieldWithHistory, NotNullProducer<List<String>> historyProducer) {
    com.intellij.util.ui.SwingHelper.addHistoryOnExpansion(textFieldWithHistory, historyProducer);
  }

  /** The field's own button already browses for a file. */
  public static void installFileCompletionAndBrowseDialog(Project project, TextFieldWithHistoryWithBrowseButton component, String title,
                                                          FileChooserDescriptor descriptor) {
  }

  public static void installFileCompletionAndBrowseDialog(Project project, TextFieldWithBrowseButton component, String title,
                                                          FileChooserDescriptor descriptor) {
    com.intellij.util.ui.SwingHelper.installFileCompletionAndBrowseDialog(project, component, title, descriptor);
  }
}
