// Stands in for the host IDE's API: a form's grid layout, laid out here by GridBagLayout.
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class GridLayoutManager extends GridBagLayout {
  /**
   * Ignores every argument that the IDE's layout uses: the grid size comes from the constraints,
   * and a fixed 2-pixel inset replaces the margin and gaps.
   */
  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap, boolean sameSizeHorizontally,
                           boolean sameSizeVertically) {
  }

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap) {
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    if (constraints instanceof GridConstraints c) {
      int fill = switch (c.myFill) {
        case GridConstraints.FILL_HORIZONTAL -> GridBagConstraints.HORIZONTAL;
        case GridConstraints.FILL_VERTICAL -> GridBagConstraints.VERTICAL;
        case GridConstraints.FILL_BOTH -> GridBagConstraints.BOTH;
        default -> GridBagConstraints.NONE;
      };
      int anchor = c.myAnchor == GridConstraints.ANCHOR_WEST ? GridBagConstraints.WEST
                   : c.myAnchor == GridConstraints.ANCHOR_NORTH ? GridBagConstraints.NORTH : GridBagConstraints.CENTER;
      double weightX = (c.myHSizePolicy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 || (c.myHSizePolicy & GridConstraints.SIZEPOLICY_CAN_GROW) != 0 ? 1 : 0;
      double weightY = (c.myVSizePolicy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1 : 0;
      constraints = new GridBagConstraints(c.myColumn, c.myRow, c.myColSpan, c.myRowSpan, weightX, weightY, anchor, fill,
                                           new Insets(2, 2, 2, 2), 0, 0);
    }
    super.addLayoutComponent(comp, constraints);
  }
}
