// Stands in for the host IDE's API: the project's Run and Debug tabs; closing one is printed.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import host.TextConsoleView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RunContentManager {
  private final List<RunContentDescriptor> myDescriptors = new CopyOnWriteArrayList<>();

  public void showRunContent(Executor executor, RunContentDescriptor descriptor) {
    myDescriptors.add(descriptor);
  }

  public boolean removeRunContent(Executor executor, RunContentDescriptor descriptor) {
    boolean removed = myDescriptors.remove(descriptor);
    if (removed) {
      new TextConsoleView().print(executor.getId() + " tab '" + descriptor.getDisplayName() + "' closed\n", ConsoleViewContentType.SYSTEM_OUTPUT);
    }
    return removed;
  }

  /** The open tabs, in the order they opened. */
  public List<RunContentDescriptor> getAllDescriptors() {
    return List.copyOf(myDescriptors);
  }
}
