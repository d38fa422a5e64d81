// Stands in for the host IDE's API: thrown when the progress of a task was cancelled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
