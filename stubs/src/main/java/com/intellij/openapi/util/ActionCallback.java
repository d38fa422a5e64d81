// Stands in for the host IDE's API: a callback done once it has been told done as many times as it was made for, or rejected.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

public class ActionCallback {
  private int myCountDown;
  private boolean myRejected;
  private final List<Runnable> myDone = new ArrayList<>();
  private final List<Runnable> myRejectedRunnables = new ArrayList<>();

  public ActionCallback(int countToDone) {
    myCountDown = countToDone;
  }

  public void setDone() {
    List<Runnable> toRun;
    synchronized (this) {
      if (myRejected || myCountDown == 0 || --myCountDown > 0) {
        return;
      }
      toRun = new ArrayList<>(myDone);
    }
    toRun.forEach(Runnable::run);
  }

  public void setRejected() {
    List<Runnable> toRun;
    synchronized (this) {
      if (myRejected || myCountDown == 0) {
        return;
      }
      myRejected = true;
      toRun = new ArrayList<>(myRejectedRunnables);
    }
    toRun.forEach(Runnable::run);
  }

  public synchronized boolean isDone() {
    return myCountDown == 0;
  }

  public synchronized boolean isRejected() {
    return myRejected;
  }

  public ActionCallback doWhenDone(Runnable runnable) {
    synchronized (this) {
      if (myCountDown > 0) {
        myDone.add(runnable);
        return this;
      }
    }
    if (!myRejected) {
      runnable.run();
    }
    return this;
  }

  public ActionCallback doWhenRejected(Runnable runnable) {
    synchronized (this) {
      if (!myRejected) {
        myRejectedRunnables.add(runnable);
        return this;
      }
    }
    runnable.run();
    return this;
  }
}
