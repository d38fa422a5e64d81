// Stands in for the host IDE's API: marks what works while indexes are built.
package com.intellij.openapi.project;

public interface DumbAware {
}
