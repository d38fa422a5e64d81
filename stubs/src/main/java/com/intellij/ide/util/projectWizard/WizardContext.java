// Stands in for the host IDE's API: what the new-project wizard knows so far.
package com.intellij.ide.util.projectWizard;

public class WizardContext {
}
