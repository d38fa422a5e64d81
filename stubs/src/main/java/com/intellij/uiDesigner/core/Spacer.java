// Stands in for the host IDE's API: an empty cell of a form's grid.
package com.intellij.uiDesigner.core;

import javax.swing.JPanel;

public class Spacer extends JPanel {
}
