// Stands in for the host IDE's API: the event an action is performed or updated with, carrying its data.
package com.intellij.openapi.actionSystem;

import java.util.Map;

public class AnActionEvent {
  private final Map<DataKey<?>, Object> myData;
  private final Presentation myPresentation;

  public AnActionEvent(Map<DataKey<?>, Object> data, Presentation presentation) {
    myData = data;
    myPresentation = presentation;
  }

  @SuppressWarnings("unchecked")
  public <T> T getData(DataKey<T> key) {
    return (T)myData.get(key);
  }

  public com.intellij.openapi.project.Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }

  public Presentation getPresentation() {
    return myPresentation;
  }

  public DataContext getDataContext() {
    return dataId -> myData.entrySet().stream().filter(e -> e.getKey().getName().equals(dataId)).map(Map.Entry::getValue).findFirst()
      .orElse(null);
  }
}
