// Stands in for the host IDE's API: marks an action listed first.
package com.intellij.codeInsight.intention;

public interface HighPriorityAction {
}
