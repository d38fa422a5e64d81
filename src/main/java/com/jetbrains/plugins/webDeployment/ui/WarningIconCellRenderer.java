/*
 * Table cell renderer that shows only a warning icon and a tooltip, both taken from a supplier
 * each time a cell is drawn.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.util.ui.UIUtil;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import java.awt.Component;
import java.util.function.Supplier;

/** Shows a warning icon, with the warning as its tooltip, where the row has a warning. */
public class WarningIconCellRenderer extends DefaultTableCellRenderer {
  private final Supplier<String> myWarning;

  public WarningIconCellRenderer(Supplier<String> warning) {
    myWarning = warning;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
    // null is passed as the value so the cell shows no text, while super still applies the
    // selection and focus colours.
    super.getTableCellRendererComponent(table, null, selected, focus, row, column);
    // The supplier is given no row or column, so each cell drawn at a given moment shows the same
    // warning.
    String warning = myWarning.get();
    // A null warning clears both icon and tooltip, which is needed because the same renderer
    // component is reused for every cell.
    setIcon(warning == null ? null : UIUtil.getBalloonWarningIcon());
    setToolTipText(warning);
    return this;
  }
}
