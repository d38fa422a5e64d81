// Stands in for the host IDE's API: a progress that shows nothing.
package com.intellij.openapi.progress;

public class EmptyProgressIndicator implements ProgressIndicator {
}
