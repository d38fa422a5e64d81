// Stands in for the host IDE's API: the data an action sees, by data id.
package com.intellij.openapi.actionSystem;

public interface DataContext {
  Object getData(String dataId);
}
