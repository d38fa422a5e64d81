// Stands in for the host IDE's API: panel and sizing helpers.
package com.intellij.util.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.NotNullProducer;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;

public final class SwingHelper {
  private SwingHelper() {
  }

  /** An HTML page of the style sheet head and the body. */
  public static String buildHtml(String headInnerHtml, String bodyInnerHtml) {
    return "<html><head>" + headInnerHtml + "</head><body>" + bodyInnerHtml + "</body></html>";
  }

  public static JPanel newVerticalPanel(float childAlignmentX, Component... children) {
    return newPanel(BoxLayout.Y_AXIS, childAlignmentX, Arrays.asList(children));
  }

  public static JPanel newLeftAlignedVerticalPanel(Component... children) {
    return newVerticalPanel(0f, children);
  }

  public static JPanel newLeftAlignedVerticalPanel(Collection<Component> children) {
    return newPanel(BoxLayout.Y_AXIS, 0f, children);
  }

  public static JPanel newHorizontalPanel(float childAlignmentY, Component... children) {
    return newPanel(BoxLayout.X_AXIS, childAlignmentY, Arrays.asList(children));
  }

  public static JPanel newHorizontalPanel(float childAlignmentY, Collection<Component> children) {
    return newPanel(BoxLayout.X_AXIS, childAlignmentY, children);
  }

  private static JPanel newPanel(int axis, float alignment, Collection<Component> children) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, axis));
    for (Component child : children) {
      if (child instanceof JComponent component) {
        if (axis == BoxLayout.Y_AXIS) {
          component.setAlignmentX(alignment);
        }
        else {
          component.setAlignmentY(alignment);
        }
      }
      panel.add(child);
    }
    return panel;
  }

  /** The browse button picks a file or folder into the field, in a chooser with the descriptor's title. */
  public static void installFileCompletionAndBrowseDialog(Project project, TextFieldWithBrowseButton component, FileChooserDescriptor descriptor) {
    // Only the browse button is installed here; the IDE's helper also adds path completion to the
    // text field.
    component.addBrowseFolderListener(descriptor.getTitle(), null, project, descriptor);
  }

  public static JPanel wrapWithHorizontalStretch(Component component) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(component, BorderLayout.WEST);
    return panel;
  }

  public static void setPreferredWidthToFitText(TextFieldWithHistoryWithBrowseButton component) {
    setPreferredWidthToFitText(component.getChildComponent().getTextEditor(), component.getText());
  }

  public static void setPreferredWidthToFitText(JTextField textField, String text) {
    int width = textField.getFontMetrics(textField.getFont()).stringWidth(text) + 20;
    Dimension size = textField.getPreferredSize();
    textField.setPreferredSize(new Dimension(Math.max(width, size.width), size.height));
  }

  public static void adjustDialogSizeToFitPreferredSize(DialogWrapper dialogWrapper) {
    dialogWrapper.pack();
  }

  /** Replaces the combo box's items, selecting the given one, else the one selected before if it is still there, else the first. */
  @SuppressWarnings("unchecked")
  public static <T> void updateItems(javax.swing.JComboBox<T> comboBox, java.util.List<T> items, T newSelectedItem) {
    Object oldSelected = comboBox.getSelectedItem();
    comboBox.removeAllItems();
    for (T item : items) {
      comboBox.addItem(item);
    }
    if (newSelectedItem != null) {
      comboBox.setSelectedItem(newSelectedItem);
    }
    else if (items.contains(oldSelected)) {
      comboBox.setSelectedItem(oldSelected);
    }
  }

  /** A label showing the HTML text; a click on its link hands the link to the listener. */
  public static JEditorPane createHtmlLabel(String bodyInnerHtml, String disabledBodyInnerHtml, com.intellij.util.Consumer<String> linkListener) {
    // The disabled HTML argument is ignored in this stub, so a disabled label shows the same text,
    // unlike the IDE's helper, which shows that HTML while the label is disabled.
    JEditorPane pane = new JEditorPane("text/html", "<html><body>" + bodyInnerHtml + "</body></html>");
    pane.setEditable(false);
    pane.setOpaque(false);
    pane.addHyperlinkListener(e -> {
      if (e.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED && linkListener != null) {
        linkListener.consume(e.getDescription());
      }
    });
    return pane;
  }

  public static void installFileCompletionAndBrowseDialog(Project project, TextFieldWithBrowseButton field, String title,
                                                          FileChooserDescriptor descriptor) {
    // As in the overload above, no path completion is added to the field in this stub, only the
    // browse button.
    field.addBrowseFolderListener(title, null, project, descriptor);
  }

  /** The history is produced again each time the field's list opens. */
  public static void addHistoryOnExpansion(TextFieldWithHistory field, NotNullProducer<java.util.List<String>> historyProducer) {
    field.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        field.setHistory(historyProducer.produce());
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }
}
