// Stands in for the host IDE's API: a node of a diagram.
package com.intellij.diagram;

import javax.swing.Icon;

public interface DiagramNode<T> {
  T getIdentifyingElement();

  DiagramProvider<T> getProvider();

  String getTooltip();

  Icon getIcon();
}
