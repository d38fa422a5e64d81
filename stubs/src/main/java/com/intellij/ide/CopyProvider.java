// Stands in for the host IDE's API: what the Copy action does in a component.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

public interface CopyProvider {
  void performCopy(DataContext dataContext);
}
