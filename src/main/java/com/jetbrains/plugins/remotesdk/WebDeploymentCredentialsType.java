/*
 * Lets a remote interpreter use a web deployment server as its connection. It stores only the
 * server configuration's id, as one field, and reads it back. The extension registry supplies the
 * single instance, so other code can compare types by identity.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.remote.CredentialsType;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.remote.ext.CredentialsManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** A web deployment server as a remote interpreter's connection, by its id; the connection's id is sftp://ID. */
public final class WebDeploymentCredentialsType extends CredentialsType<WebDeploymentCredentialsHolder> {
  private WebDeploymentCredentialsType() {
    super("Web Deployment", "sftp://");
  }

  public static WebDeploymentCredentialsType getInstance() {
    // Returns the instance registered as a credentials extension; with a private constructor, the
    // registry is the only source of it.
    return CredentialsManager.EP_NAME.findExtension(WebDeploymentCredentialsType.class);
  }

  @Override
  public Map<String, String> toFields(WebDeploymentCredentialsHolder credentials) {
    Map<String, String> fields = new LinkedHashMap<>();
    // A null id is written as an empty string, and fromFields reads a missing field as empty, so a
    // null id comes back as "".
    fields.put("deployment-server", credentials.getWebServerConfigId() == null ? "" : credentials.getWebServerConfigId());
    return fields;
  }

  @Override
  public WebDeploymentCredentialsHolder fromFields(Map<String, String> fields) {
    WebDeploymentCredentialsHolder credentials = new WebDeploymentCredentialsHolder();
    credentials.setWebServerConfigId(fields.getOrDefault("deployment-server", ""));
    return credentials;
  }

  @Override
  public String getId(WebDeploymentCredentialsHolder credentials) {
    return credentials.getWebServerConfigId();
  }
}
