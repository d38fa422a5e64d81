/*
 * Stores an SSH host connection as three text fields: host, port and user. Reading them back fills
 * gaps with defaults, so a partial map still gives usable credentials.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.remote.ext.CredentialsManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** An SSH host as a remote interpreter's connection: host, port and user; its id is ssh://user@host:port. */
public final class SshCredentialsType extends CredentialsType<RemoteCredentialsHolder> {
  private SshCredentialsType() {
    super("SSH", "ssh://");
  }

  public static SshCredentialsType getInstance() {
    return CredentialsManager.EP_NAME.findExtension(SshCredentialsType.class);
  }

  @Override
  public Map<String, String> toFields(RemoteCredentialsHolder credentials) {
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("host", credentials.getHost());
    // The port is saved as decimal text and parsed back in fromFields.
    fields.put("port", String.valueOf(credentials.getPort()));
    fields.put("user", credentials.getUserName());
    return fields;
  }

  @Override
  public RemoteCredentialsHolder fromFields(Map<String, String> fields) {
    RemoteCredentialsHolder credentials = new RemoteCredentialsHolder();
    credentials.setHost(fields.getOrDefault("host", ""));
    // A missing or unparsable port falls back to 22: the fields {host: "build", port: "x"} give
    // port 22 with an empty user.
    credentials.setPort(StringUtil.parseInt(fields.get("port"), 22));
    credentials.setUserName(fields.getOrDefault("user", ""));
    return credentials;
  }

  @Override
  public String getId(RemoteCredentialsHolder credentials) {
    // The id carries no scheme prefix: user "dev" on host "build" at port 2222 gives
    // "dev@build:2222".
    return credentials.getUserName() + "@" + credentials.getHost() + ":" + credentials.getPort();
  }
}
