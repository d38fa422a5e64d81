// Stands in for the host IDE's API: the elements a diagram shows: which one a user starts it on, their titles and items.
package com.intellij.diagram;

import com.intellij.openapi.actionSystem.DataContext;

public interface DiagramElementManager<T> {
  T findInDataContext(DataContext context);

  String getElementTitle(T element);

  Object[] getNodeItems(T parent);
}
