// Stands in for the host IDE's API: a component with a browse button beside it.
package com.intellij.openapi.ui;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.event.ActionListener;

public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel {
  private final Comp myComponent;
  private final JButton myBrowseButton = new JButton("...");

  public ComponentWithBrowseButton(Comp component) {
    super(new BorderLayout());
    myComponent = component;
    add(component, BorderLayout.CENTER);
    add(myBrowseButton, BorderLayout.EAST);
  }

  public Comp getChildComponent() {
    return myComponent;
  }

  /** The listener hears the browse button. */
  public void addActionListener(ActionListener listener) {
    myBrowseButton.addActionListener(listener);
  }
}
