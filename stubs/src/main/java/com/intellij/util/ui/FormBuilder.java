// Stands in for the host IDE's API: lays out labeled components one under another in a panel.
package com.intellij.util.ui;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class FormBuilder {
  private final JPanel myPanel = new JPanel(new GridBagLayout());
  private int myRow;

  public static FormBuilder createFormBuilder() {
    return new FormBuilder();
  }

  /** The label's ampersand marks its mnemonic, which this stand-in leaves out. */
  public FormBuilder addLabeledComponent(String labelText, JComponent component) {
    return addLabeledComponent(new JLabel(labelText.replace("&", "")), component);
  }

  public FormBuilder addLabeledComponent(JComponent label, JComponent component) {
    // No insets are set, so rows and each label and its field sit with no gap between them, unlike
    // the IDE's builder, which adds default gaps.
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridy = myRow++;
    constraints.anchor = GridBagConstraints.WEST;
    myPanel.add(label, constraints);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1;
    myPanel.add(component, constraints);
    return this;
  }

  public FormBuilder addComponent(JComponent component) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridy = myRow++;
    constraints.gridwidth = 2;
    constraints.anchor = GridBagConstraints.WEST;
    myPanel.add(component, constraints);
    return this;
  }

  public FormBuilder addVerticalGap(int height) {
    return addComponent((JComponent)Box.createVerticalStrut(height));
  }

  public JPanel getPanel() {
    return myPanel;
  }
}
