// Stands in for the host IDE's API: the tabs of a tool window; an added tab is printed (its title, then the texts it shows).
package com.intellij.ui.content;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;

public class ContentManager {
  private final String myToolWindowId;

  public ContentManager(String toolWindowId) {
    myToolWindowId = toolWindowId;
  }

  public void addContent(Content content) {
    System.out.println("[" + myToolWindowId + "] " + content.getDisplayName());
    printTexts(content.getComponent());
  }

  private static void printTexts(Component component) {
    String text = component instanceof JTextComponent textComponent ? textComponent.getText()
                  : component instanceof JLabel label ? label.getText() : null;
    if (text != null && !text.isEmpty()) {
      System.out.println(text);
    }
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) {
        printTexts(child);
      }
    }
  }

  public void setSelectedContent(Content content) {
  }
}
