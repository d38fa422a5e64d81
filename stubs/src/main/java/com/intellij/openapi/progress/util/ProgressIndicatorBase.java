// Stands in for the host IDE's API: a progress indicator that can be cancelled.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

public class ProgressIndicatorBase implements ProgressIndicator {
  private volatile boolean myCanceled;

  @Override
  public boolean isCanceled() {
    return myCanceled;
  }

  @Override
  public void cancel() {
    myCanceled = true;
  }
}
