// Stands in for the host IDE's API: the credentials of a remote interpreter's connection, whatever their kind.
package com.intellij.remote;

import com.intellij.openapi.util.Key;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ext.CredentialsManager;
import org.jdom.Element;

import java.util.Map;

public class RemoteConnectionCredentialsWrapper {
  private CredentialsType<Object> myType;
  private Object myCredentials;

  @SuppressWarnings("unchecked")
  public <C> void setCredentials(Key<C> key, C credentials) {
    myType = (CredentialsType<Object>)CredentialsManager.getInstance().findType(key);
    myCredentials = credentials;
  }

  public CredentialsType<?> getRemoteConnectionType() {
    return myType;
  }

  /** The connection's id: its kind's prefix and what names the connection, e.g. ssh://user@host:22 */
  public String getId() {
    return myType == null ? "" : myType.getPrefix() + myType.getId(myCredentials);
  }

  public Object getConnectionKey() {
    return myCredentials;
  }

  @SuppressWarnings("unchecked")
  public void switchType(CredentialsCase... cases) {
    for (CredentialsCase credentialsCase : cases) {
      if (myType != null && myType.equals(credentialsCase.getType())) {
        credentialsCase.process(myCredentials);
        return;
      }
    }
  }

  public void save(Element element) {
    if (myType != null) {
      for (Map.Entry<String, String> field : myType.toFields(myCredentials).entrySet()) {
        element.setAttribute(field.getKey(), field.getValue());
      }
    }
  }
}
