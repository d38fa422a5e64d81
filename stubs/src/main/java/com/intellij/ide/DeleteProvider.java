// Stands in for the host IDE's API: what the Delete action does in a component.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

public interface DeleteProvider {
  boolean canDeleteElement(DataContext dataContext);

  void deleteElement(DataContext dataContext);
}
