// Stands in for the host IDE's API: tells its listeners when the user edits a text field or changes a check box, combo box or radio button of a form.
package com.intellij.ui;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserActivityWatcher {
  private final List<UserActivityListener> myListeners = new CopyOnWriteArrayList<>();

  public void addUserActivityListener(UserActivityListener listener) {
    myListeners.add(listener);
  }

  private void fire() {
    for (UserActivityListener listener : myListeners) {
      listener.stateChanged();
    }
  }

  public void register(Component component) {
    if (component instanceof JTextComponent text) {
      text.getDocument().addDocumentListener(new DocumentAdapter() {
        @Override
        protected void textChanged(DocumentEvent e) {
          fire();
        }
      });
    }
    else if (component instanceof AbstractButton button) {
      button.addItemListener(e -> fire());
    }
    else if (component instanceof JComboBox<?> combo) {
      combo.addItemListener(e -> fire());
    }
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) {
        register(child);
      }
    }
  }
}
