// Stands in for the host IDE's API: a component that gives actions data by data id.
package com.intellij.openapi.actionSystem;

public interface DataProvider {
  Object getData(String dataId);
}
