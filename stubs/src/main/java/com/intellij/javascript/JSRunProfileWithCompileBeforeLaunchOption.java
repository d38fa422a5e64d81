// Stands in for the host IDE's API: a run configuration that may compile TypeScript before it starts.
package com.intellij.javascript;

public interface JSRunProfileWithCompileBeforeLaunchOption {
}
