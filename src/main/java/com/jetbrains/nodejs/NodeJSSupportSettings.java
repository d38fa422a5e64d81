/*
 * Persists a per-project NodeJS location as the "node-path" attribute in the project file.
 * getInstance fetches the project's service instance, and findNativeJSModuleByName and the
 * location dialog read it. getState returns the instance itself, so its annotated getter is what
 * gets serialized, and loadState copies the stored values back into it.
 */
package com.jetbrains.nodejs;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Attribute;

/**
 * We should somehow instruct IntelliJ where to look for NodeJS modules.
 */
@State(
    name="NodeJSSettings",
    storages= {
        @Storage(
            id="other",
            file = "$PROJECT_FILE$"
        )})
public class NodeJSSupportSettings implements PersistentStateComponent<NodeJSSupportSettings> {
  // Starts as an empty string until a stored state is loaded or setNodePath is called.
  private String myNodePath = "";

  public static NodeJSSupportSettings getInstance(final Project project) {
    return ServiceManager.getService(project, NodeJSSupportSettings.class);
  }

  @Attribute("node-path")
  public String getNodePath() {
    return myNodePath;
  }

  public void setNodePath(final String nodePath) {
    myNodePath = nodePath;
  }

  @Override
  public NodeJSSupportSettings getState() {
    return this;
  }

  public void loadState(final NodeJSSupportSettings state) {
    // The loaded values are copied into this existing instance rather than replacing it, so
    // callers that already hold the service keep seeing current values.
    XmlSerializerUtil.copyBean(state, this);
  }
}
