// Stands in for the host IDE's API: the console of a run.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

public interface ExecutionConsole extends Disposable {
}
