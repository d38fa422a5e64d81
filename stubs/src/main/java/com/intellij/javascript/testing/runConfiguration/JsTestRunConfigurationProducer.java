// Stands in for the host IDE's API: makes a test framework's run configuration from where the user asks for one (a test file, a folder, a suite or test).
package com.intellij.javascript.testing.runConfiguration;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;

public abstract class JsTestRunConfigurationProducer<T extends RunConfiguration> {
  public abstract ConfigurationFactory getConfigurationFactory();

  public abstract Object getTestFrameworkDetector();

  protected abstract boolean setupConfigurationFromCompatibleContext(T configuration, ConfigurationContext context, Ref<PsiElement> sourceElement);

  protected abstract boolean isConfigurationFromCompatibleContext(T configuration, ConfigurationContext context);

  protected abstract boolean isTestRunnerAvailableFor(PsiElement element);

  protected boolean isTestRunnerAvailableFor(PsiElement element, ConfigurationContext context) {
    return isTestRunnerAvailableFor(element);
  }

  /** A new configuration of the factory, made from its template. */
  protected RunnerAndConfigurationSettings cloneTemplateConfiguration(ConfigurationContext context) {
    return RunManager.getInstance(context.getProject()).createRunConfiguration("", getConfigurationFactory());
  }

  /** What the host does when a user asks to run the context: a new configuration set up for it; null where the producer makes none. */
  @SuppressWarnings("unchecked")
  public RunnerAndConfigurationSettings createConfigurationFromContext(ConfigurationContext context) {
    RunnerAndConfigurationSettings settings = cloneTemplateConfiguration(context);
    Ref<PsiElement> sourceElement = new Ref<>(context.getPsiLocation());
    // Returns the settings themselves, or null, where the host's producer gives a
    // ConfigurationFromContext wrapping them.
    return setupConfigurationFromCompatibleContext((T)settings.getConfiguration(), context, sourceElement) ? settings : null;
  }
}
