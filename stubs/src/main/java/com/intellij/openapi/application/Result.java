// Stands in for the host IDE's API: the result a command hands back.
package com.intellij.openapi.application;

public class Result<T> {
  private T myResult;

  public void setResult(T result) {
    myResult = result;
  }

  public T getResultObject() {
    return myResult;
  }
}
