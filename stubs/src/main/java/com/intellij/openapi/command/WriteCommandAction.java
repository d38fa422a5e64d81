// Stands in for the host IDE's API: a change of the project's files as one undoable command, run at once.
package com.intellij.openapi.command;

import com.intellij.openapi.application.Result;
import com.intellij.openapi.project.Project;

public abstract class WriteCommandAction<T> {
  protected WriteCommandAction(Project project) {
  }

  protected abstract void run(Result<T> result) throws Throwable;

  public Result<T> execute() {
    Result<T> result = new Result<>();
    try {
      // No command, undo step or write lock here, unlike the host.
      run(result);
    }
    catch (RuntimeException | Error e) {
      throw e;
    }
    catch (Throwable e) {
      throw new RuntimeException(e);
    }
    return result;
  }
}
