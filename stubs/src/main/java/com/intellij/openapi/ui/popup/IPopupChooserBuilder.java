// Stands in for the host IDE's API: builds a popup that offers items to choose from: a list in a popup; a click chooses.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.util.Consumer;

import javax.swing.JList;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

public class IPopupChooserBuilder<T> {
  private final List<? extends T> myItems;
  private String myTitle;
  private Consumer<? super T> myCallback;

  IPopupChooserBuilder(List<? extends T> items) {
    myItems = items;
  }

  public IPopupChooserBuilder<T> setTitle(String title) {
    myTitle = title;
    return this;
  }

  public IPopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
    myCallback = callback;
    return this;
  }

  /** Without a display, showing the popup prints its title and items, and nobody chooses. */
  public JBPopup createPopup() {
    JList<T> list = new JList<>(new Vector<>(myItems));
    JBPopup popup = new ComponentPopupBuilder.ComponentPopup(list, myTitle, null) {
      // the popup shown, with what the host's chooser shows
      @Override
      public void showInBestPositionFor(DataContext dataContext) {
        if (GraphicsEnvironment.isHeadless()) {
          System.out.println("[" + (myTitle == null ? "Choose" : myTitle) + "] " + myItems);
        }
        super.showInBestPositionFor(dataContext);
      }
    };
    // Only a mouse click chooses here; IntelliJ's chooser also chooses on Enter.
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (list.getSelectedValue() != null && myCallback != null) {
          popup.cancel();
          myCallback.consume(list.getSelectedValue());
        }
      }
    });
    return popup;
  }
}
