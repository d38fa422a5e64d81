/*
 * Stores a saved SSH configuration reference as a single field, holding the configuration's id. A
 * missing id is written as an empty string and read back as null, so the value survives a write
 * and a later read.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.remote.CredentialsType;
import com.intellij.remote.PresentableId;
import com.intellij.remote.SshConfigCredentialsHolder;
import com.intellij.remote.ext.CredentialsManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** A saved SSH configuration as a remote interpreter's connection, by its id; the connection's id is ssh-config://ID. */
public final class SshConfigCredentialsType extends CredentialsType<SshConfigCredentialsHolder> {
  private SshConfigCredentialsType() {
    // The display name and the prefix that starts this type's connection ids.
    super("SSH Configuration", "ssh-config://");
  }

  public static SshConfigCredentialsType getInstance() {
    // The single instance is the one registered as a credentials extension; the private
    // constructor leaves creating it to the platform.
    return CredentialsManager.EP_NAME.findExtension(SshConfigCredentialsType.class);
  }

  @Override
  public Map<String, String> toFields(SshConfigCredentialsHolder credentials) {
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("ssh-config", credentials.getSshId() == null ? "" : credentials.getSshId().getId());
    return fields;
  }

  @Override
  public SshConfigCredentialsHolder fromFields(Map<String, String> fields) {
    SshConfigCredentialsHolder credentials = new SshConfigCredentialsHolder();
    String id = fields.getOrDefault("ssh-config", "");
    // An absent or empty field means no configuration has been chosen.
    credentials.setSshId(id.isEmpty() ? null : PresentableId.createId(id, null));
    return credentials;
  }

  @Override
  public String getId(SshConfigCredentialsHolder credentials) {
    // An empty id means no configuration has been chosen.
    return credentials.getSshId() == null ? "" : credentials.getSshId().getId();
  }
}
