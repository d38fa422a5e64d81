// Stands in for the host IDE's API: the kinds of remote connections (the registered ones and the host's Docker ones); loads saved credentials.
package com.intellij.remote.ext;

import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkAdditionalData;
import org.jdom.Attribute;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CredentialsManager {
  public static final ExtensionPointName<CredentialsType<?>> EP_NAME = ExtensionPointName.create("com.intellij.remote.credentialsType");
  private static final CredentialsManager INSTANCE = new CredentialsManager();

  public static CredentialsManager getInstance() {
    return INSTANCE;
  }

  public List<CredentialsType<?>> getAllTypes() {
    List<CredentialsType<?>> types = new ArrayList<>(EP_NAME.getExtensionList());
    types.add(DockerCredentialsType.getInstance());
    types.add(DockerComposeCredentialsType.getInstance());
    return types;
  }

  public CredentialsType<?> findType(Key<?> key) {
    return getAllTypes().stream().filter(type -> type.getCredentialsKey() == key).findFirst().orElse(null);
  }

  /** Reads the credentials saved in the element into the data; the kind is the one whose prefix starts the full path. */
  @SuppressWarnings("unchecked")
  public void loadCredentials(String fullPath, Element element, RemoteSdkAdditionalData<?> data) {
    for (CredentialsType<?> type : getAllTypes()) {
      if (fullPath.startsWith(type.getPrefix())) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Object attribute : element.getAttributes()) {
          fields.put(((Attribute)attribute).getName(), ((Attribute)attribute).getValue());
        }
        CredentialsType<Object> objectType = (CredentialsType<Object>)type;
        data.connectionCredentials().setCredentials(objectType.getCredentialsKey(), objectType.fromFields(fields));
        return;
      }
    }
  }

  /** Credentials saved in an older form are brought up to date; the stand-in knows no older form. */
  public static void updateOutdatedSdk(RemoteSdkAdditionalData<?> data, Project project) {
  }
}
