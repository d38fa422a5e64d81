package com.jetbrains.plugins.webDeployment.config;

import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.Nullable;

/** The login saved with a server in its XML: its user name only, passwords are never written there. */
public class OldXmlCredentialProvider {
  @Nullable
  public Credentials getCredentials(WebServerConfig server) {
    String userName = server.getFileTransferConfig().userName;
    // An empty user name means no login at all. Otherwise the password is always null, because the
    // XML holds none.
    return StringUtil.isEmpty(userName) ? null : new Credentials(userName, (String)null);
  }
}
