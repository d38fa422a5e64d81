// Stands in for the host IDE's API: the outcome of an asynchronous action, done (once told done as many times as it was made
// for) or rejected once; callbacks run when it is known, or at once when it already is.
package com.intellij.openapi.util;

import com.intellij.util.Consumer;

import java.util.ArrayList;
import java.util.List;

public class ActionCallback {
  private final List<Runnable> myDone = new ArrayList<>();
  private final List<Consumer<String>> myRejected = new ArrayList<>();
  private boolean myIsDone;
  private String myError;
  private boolean myIsRejected;
  private int myCountToDone;

  public ActionCallback() {
    this(1);
  }

  /** Done once it has been told done as many times. */
  public ActionCallback(int countToDone) {
    myCountToDone = countToDone;
  }

  public ActionCallback doWhenDone(Runnable runnable) {
    synchronized (this) {
      if (!myIsDone) {
        myDone.add(runnable);
        return this;
      }
    }
    runnable.run();
    return this;
  }

  public ActionCallback doWhenRejected(Consumer<String> consumer) {
    synchronized (this) {
      if (!myIsRejected) {
        myRejected.add(consumer);
        return this;
      }
    }
    consumer.consume(myError);
    return this;
  }

  public ActionCallback doWhenProcessed(Runnable runnable) {
    doWhenDone(runnable);
    return doWhenRejected(error -> runnable.run());
  }

  public void setDone() {
    synchronized (this) {
      if (myIsDone || myIsRejected || --myCountToDone > 0) {
        return;
      }
      myIsDone = true;
    }
    myDone.forEach(Runnable::run);
  }

  public void setRejected() {
    reject(null);
  }

  public void reject(String error) {
    synchronized (this) {
      if (myIsDone || myIsRejected) {
        return;
      }
      myIsRejected = true;
      myError = error;
    }
    myRejected.forEach(consumer -> consumer.consume(error));
  }
}
