// Stands in for the host IDE's API: the user cancelled what was running.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
