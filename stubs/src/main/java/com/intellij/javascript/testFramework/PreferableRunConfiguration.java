// Stands in for the host IDE's API: a test run configuration that may be preferred over another one made from the same element.
package com.intellij.javascript.testFramework;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.psi.PsiElement;

public interface PreferableRunConfiguration {
  boolean isPreferredOver(RunConfiguration otherRc, PsiElement sourceElement);
}
