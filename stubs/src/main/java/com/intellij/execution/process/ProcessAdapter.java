// Stands in for the host IDE's API: a process listener to override in part.
package com.intellij.execution.process;

public abstract class ProcessAdapter implements ProcessListener {
}
