// Stands in for the host IDE's API: whether a background task starts in the background.
package com.intellij.openapi.progress;

public interface PerformInBackgroundOption {

  PerformInBackgroundOption ALWAYS_BACKGROUND = new PerformInBackgroundOption() { };
}
