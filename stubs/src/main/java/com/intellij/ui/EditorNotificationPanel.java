// Stands in for the host IDE's API: the banner above an editor, with its text and action links.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

public class EditorNotificationPanel extends JPanel {
  private final JLabel myLabel = new JLabel();
  private final List<String> myActions = new ArrayList<>();

  public EditorNotificationPanel() {
    super(new FlowLayout(FlowLayout.LEFT));
    add(myLabel);
  }

  public void setText(String text) {
    myLabel.setText(text);
  }

  public String getText() {
    return myLabel.getText();
  }

  public HyperlinkLabel createActionLabel(String text, Runnable action) {
    HyperlinkLabel label = new HyperlinkLabel(text);
    label.addHyperlinkListener(e -> action.run());
    add(label);
    myActions.add(text);
    return label;
  }

  /**
   * Unlike Component.toString, this gives the banner text and then the action link texts, e.g.
   * "Outdated [Update, Ignore]".
   */
  @Override
  public String toString() {
    return getText() + (myActions.isEmpty() ? "" : " " + myActions);
  }
}
