// Stands in for the host IDE's API: the details of one item of a master-details list: its name field above its settings form.
package com.intellij.openapi.ui;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.ui.DocumentAdapter;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import java.awt.BorderLayout;

/**
 * Shows the item's name field above its settings form; every edit that makes the field differ from
 * the current name is written at once through the namer and then runs the rename callback, which
 * repaints the list.
 */
public class NamedConfigurable<T> {
  private final T myItem;
  private final Namer<T> myNamer;
  private final UnnamedConfigurable myConfigurable;
  private final JTextField myNameField = new JTextField();
  private JComponent myComponent;

  public NamedConfigurable(T item, Namer<T> namer, UnnamedConfigurable configurable, Runnable onRename) {
    myItem = item;
    myNamer = namer;
    myConfigurable = configurable;
    myNameField.setText(namer.getName(item));
    myNameField.setEditable(namer.canRename(item));
    myNameField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        if (!myNameField.getText().equals(myNamer.getName(myItem))) {
          myNamer.setName(myItem, myNameField.getText());
          onRename.run();
        }
      }
    });
  }

  public T getEditableObject() {
    return myItem;
  }

  public String getDisplayName() {
    return myNamer.getName(myItem);
  }

  public UnnamedConfigurable getConfigurable() {
    return myConfigurable;
  }

  public JComponent createComponent() {
    if (myComponent == null) {
      JPanel namePanel = new JPanel(new BorderLayout(5, 0));
      JLabel label = new JLabel("Name:");
      label.setLabelFor(myNameField);
      namePanel.add(label, BorderLayout.WEST);
      namePanel.add(myNameField, BorderLayout.CENTER);
      myComponent = new JPanel(new BorderLayout(0, 5));
      myComponent.add(namePanel, BorderLayout.NORTH);
      myComponent.add(myConfigurable.createComponent(), BorderLayout.CENTER);
    }
    return myComponent;
  }

  public boolean isModified() {
    return myConfigurable.isModified();
  }

  public void apply() throws ConfigurationException {
    myConfigurable.apply();
  }
}
