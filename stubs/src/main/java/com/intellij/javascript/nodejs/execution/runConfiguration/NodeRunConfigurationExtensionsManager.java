// Stands in for the host IDE's API: applies the registered Node.js run configuration extensions to a configuration: their checks,
// editors, saved options and launch sessions.
package com.intellij.javascript.nodejs.execution.runConfiguration;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.nodejs.execution.AbstractNodeTargetRunProfile;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.options.CompositeSettingsEditor;
import com.intellij.openapi.options.SettingsEditor;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;

public final class NodeRunConfigurationExtensionsManager {
  private static final NodeRunConfigurationExtensionsManager INSTANCE = new NodeRunConfigurationExtensionsManager();

  public static NodeRunConfigurationExtensionsManager getInstance() {
    return INSTANCE;
  }

  private static List<AbstractNodeRunConfigurationExtension> applicable(AbstractNodeTargetRunProfile configuration) {
    return AbstractNodeRunConfigurationExtension.EP_NAME.getExtensionList().stream().filter(e -> e.isApplicableFor(configuration)).toList();
  }

  public void validateConfiguration(AbstractNodeTargetRunProfile configuration) throws RuntimeConfigurationException {
    for (AbstractNodeRunConfigurationExtension extension : applicable(configuration)) {
      extension.checkConfiguration(configuration);
    }
  }

  /** The editors of the extensions that apply to the configuration, one under another. */
  public <P extends AbstractNodeTargetRunProfile> SettingsEditor<P> createEditor(P configuration) {
    List<SettingsEditor<P>> editors = new ArrayList<>();
    for (AbstractNodeRunConfigurationExtension extension : applicable(configuration)) {
      SettingsEditor<P> editor = extension.createEditor(configuration);
      if (editor != null) {
        editors.add(editor);
      }
    }
    return new CompositeSettingsEditor<>(editors);
  }

  public void readExternal(AbstractNodeTargetRunProfile configuration, Element element) {
    AbstractNodeRunConfigurationExtension.EP_NAME.getExtensionList().forEach(e -> e.readExternal(configuration, element));
  }

  public void writeExternal(AbstractNodeTargetRunProfile configuration, Element element) {
    AbstractNodeRunConfigurationExtension.EP_NAME.getExtensionList().forEach(e -> e.writeExternal(configuration, element));
  }

  public LaunchSession createLaunchSession(RunConfiguration configuration, ExecutionEnvironment environment) throws ExecutionException {
    List<NodeRunConfigurationLaunchSession> sessions = new ArrayList<>();
    if (configuration instanceof AbstractNodeTargetRunProfile profile) {
      for (AbstractNodeRunConfigurationExtension extension : applicable(profile)) {
        NodeRunConfigurationLaunchSession session = extension.createLaunchSession(profile, environment);
        if (session != null) {
          sessions.add(session);
        }
      }
    }
    return new LaunchSession(sessions);
  }

  /** What the extensions add to one launch. */
  public static final class LaunchSession {
    private final List<NodeRunConfigurationLaunchSession> mySessions;

    private LaunchSession(List<NodeRunConfigurationLaunchSession> sessions) {
      mySessions = sessions;
    }

    public void addNodeOptionsTo(NodeTargetRun targetRun) {
      mySessions.forEach(s -> s.addNodeOptionsTo(targetRun));
      targetRun.setLaunchSession(this);
    }

    /** The first session that starts the command line does. */
    public ProcessHandler startProcess(GeneralCommandLine commandLine) throws ExecutionException {
      for (NodeRunConfigurationLaunchSession session : mySessions) {
        ProcessHandler handler = session.startProcess(commandLine);
        if (handler != null) {
          return handler;
        }
      }
      return null;
    }

    public void onProcessCreated(ProcessHandler processHandler) {
      mySessions.forEach(s -> s.onProcessCreated(processHandler));
    }

    public List<AnAction> getRunDebugActions() {
      List<AnAction> actions = new ArrayList<>();
      mySessions.forEach(s -> actions.addAll(s.getRunDebugActions()));
      return actions;
    }
  }
}
