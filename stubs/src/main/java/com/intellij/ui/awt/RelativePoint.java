// Stands in for the host IDE's API: a point given relative to a component.
package com.intellij.ui.awt;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Point;

public class RelativePoint {
  private final Component myComponent;
  private final Point myPoint;

  public RelativePoint(Component component, Point point) {
    myComponent = component;
    myPoint = point;
  }

  public Point getScreenPoint() {
    Point point = new Point(myPoint);
    SwingUtilities.convertPointToScreen(point, myComponent);
    return point;
  }
}
