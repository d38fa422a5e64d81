// Stands in for the host IDE's API: the tabs of a tool window; an added tab is printed (its title, then the texts it shows).
package com.intellij.ui.content;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;

public class ContentManager {
  private final String myToolWindowId;
  private final java.util.List<Content> myContents = new java.util.concurrent.CopyOnWriteArrayList<>();

  public ContentManager(String toolWindowId) {
    myToolWindowId = toolWindowId;
  }

  public void addContent(Content content) {
    myContents.add(content);
    System.out.println("[" + myToolWindowId + "] " + content.getDisplayName());
    printTexts(content.getComponent());
  }

  private static void printTexts(Component component) {
    String text = component instanceof JTextComponent textComponent ? textComponent.getText()
                  : component instanceof JLabel label ? label.getText() : null;
    if (text != null && !text.isEmpty()) {
      System.out.println(text);
    }
    // a renderer's pane holds no text of its own, only what it painted last
    if (component instanceof Container container && !(component instanceof javax.swing.CellRendererPane)) {
      for (Component child : container.getComponents()) {
        printTexts(child);
      }
    }
  }

  /**
   * Does nothing in this stub; the platform's manager makes this the selected, shown tab.
   */
  public void setSelectedContent(Content content) {
  }

  public Content[] getContents() {
    return myContents.toArray(new Content[0]);
  }
}
