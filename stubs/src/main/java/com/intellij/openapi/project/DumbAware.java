// Stands in for the host IDE's API: marks what stays usable while indexing runs.
package com.intellij.openapi.project;

public interface DumbAware {
}
