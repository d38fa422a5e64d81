// Stands in for the host IDE's API: a program runner's settings of one run.
package com.intellij.execution.configurations;

public interface RunnerSettings {
}
