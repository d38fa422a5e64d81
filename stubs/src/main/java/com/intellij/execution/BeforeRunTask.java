// Stands in for the host IDE's API: a task run before a run configuration starts.
package com.intellij.execution;

import com.intellij.openapi.util.Key;

public class BeforeRunTask<T extends BeforeRunTask<T>> {
  private final Key<T> myProviderId;
  private boolean myEnabled = true;

  public BeforeRunTask(Key<T> providerId) {
    myProviderId = providerId;
  }

  public Key<T> getProviderId() {
    return myProviderId;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }
}
