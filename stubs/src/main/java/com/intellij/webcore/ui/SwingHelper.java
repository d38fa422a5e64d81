// Stands in for the host IDE's API: file fields with a browse dialog, and a history list computed when it opens.
package com.intellij.webcore.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.NotNullProducer;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import java.util.List;

public final class SwingHelper {
  private SwingHelper() {
  }

  /** Each time the list opens, its items are the ones the producer gives then; the text stays. */
  public static void addHistoryOnExpansion(TextFieldWithHistory textFieldWithHistory, NotNullProducer<List<String>> historyProducer) {
    textFieldWithHistory.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        String text = textFieldWithHistory.getText();
        textFieldWithHistory.removeAllItems();
        historyProducer.produce().forEach(textFieldWithHistory::addItem);
        textFieldWithHistory.setText(text);
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }

  /** The field's own button already browses for a file. */
  public static void installFileCompletionAndBrowseDialog(Project project, TextFieldWithHistoryWithBrowseButton component, String title,
                                                          FileChooserDescriptor descriptor) {
  }

  public static void installFileCompletionAndBrowseDialog(Project project, TextFieldWithBrowseButton component, String title,
                                                          FileChooserDescriptor descriptor) {
    component.addBrowseFolderListener(title, null, project, descriptor);
  }
}
