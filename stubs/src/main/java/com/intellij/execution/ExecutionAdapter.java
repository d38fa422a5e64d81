// Stands in for the host IDE's API: an execution listener that hears nothing until a subclass overrides it.
package com.intellij.execution;

public abstract class ExecutionAdapter implements ExecutionListener {
}
