package com.jetbrains.nodejs.remote;

import com.intellij.javascript.nodejs.interpreter.remote.NodeBaseRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.remote.RemoteSdkException;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.jetbrains.nodejs.UiDriver;
import com.jetbrains.plugins.remotesdk.RemoteSdkUsagesProvider;
import com.jetbrains.plugins.remotesdk.SshConfigCredentialsType;
import com.jetbrains.plugins.remotesdk.SshCredentialsType;
import host.Launcher;
import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks how remote Node.js interpreters are added and read. Most tests drive the add dialog
 * through a headless user that fills in fields found by component name and presses OK. The
 * launcher's add-remote-interpreter command then shows the added id, or the reason the dialog
 * refused. Saved interpreters are read back through getState and loadState. Connection and version
 * checks are seen in the printed "[ssh …]" lines, and the host.remote.output property sets what
 * the remote version query answers. Interpreters sit in the shared NodeRemoteInterpreters
 * instance, so each test deletes them afterwards. The last test checks that an interpreter tied to
 * a saved SSH configuration resolves only in a project holding that configuration.
 */
class NodeRemoteInterpreterTest {
  /**
   * A fresh temporary folder per test serves as the project root passed to the launcher.
   */
  @TempDir
  Path dir;

  @AfterEach
  void forgetInterpreters() {
    // Interpreters live in a shared instance, so without this deletion one test's interpreters
    // would turn up in the next one, e.g. as a duplicate.
    NodeRemoteInterpreters.getInstance().getInterpreters().forEach(data -> NodeRemoteInterpreters.getInstance().delete(data.getSdkId()));
    // Also clears the headless user and the remote output, so no test meets another's dialog
    // answers or version reply.
    DialogWrapper.setHeadlessUser(null);
    System.clearProperty("host.remote.output");
  }

  /** The user picks the connection type and fills in its fields and the interpreter's, then presses OK. */
  static void fillIn(DialogWrapper dialog, String type, Map<String, String> fields) {
    // The combo box and text fields are found by component name among the visible children of the
    // dialog, so a field hidden for the chosen type cannot be filled.
    UiDriver.findVisible(dialog.getContentPanel(), JComboBox.class, c -> "connection-type".equals(c.getName())).setSelectedItem(type);
    fields.forEach((name, value) -> UiDriver.findVisible(dialog.getContentPanel(), JTextField.class, f -> name.equals(f.getName())).setText(value));
    // Pressing the default button runs the dialog's own checks, which may refuse the input, as the
    // later tests show.
    dialog.clickDefaultButton();
  }

  private String addRemoteInterpreter(String type, Map<String, String> fields) throws Exception {
    // The headless user answers the add dialog the launcher opens next; the launcher's text and
    // standard output come back as one string.
    DialogWrapper.setHeadlessUser(dialog -> fillIn(dialog, type, fields));
    return NodeRemoteRunTest.launch(List.of("--project", dir.toString(), "add-remote-interpreter"));
  }

  @Test
  void sshInterpreterMadeInTheDialogIsSavedAndReadBackAndCounted() throws Exception {
    // The remote version query will answer "v18.19.0"; the saved version below is "18.19.0",
    // without the leading v.
    System.setProperty("host.remote.output", "v18.19.0");
    String output = addRemoteInterpreter("SSH", Map.of("host", "devbox", "user", "me", "interpreter-path", "/opt/node/bin/node",
                                                       "path-mappings", dir + "=/srv/app"));
    // The id combines scheme, user, host, the default port 22 and the interpreter path.
    assertTrue(output.contains("Added remote interpreter ssh://me@devbox:22/opt/node/bin/node"), output);
    // the dialog tested the connection, made the helpers folder and asked node its version on the host
    assertTrue(output.contains("[ssh me@devbox:22] mkdir -p .webstorm_nodejs_helpers"), output);
    assertTrue(output.contains("[ssh me@devbox:22] /opt/node/bin/node -v"), output);

    // The state is saved and loaded into a new instance, so the checks below see only what
    // survives serialization.
    Element saved = NodeRemoteInterpreters.getInstance().getState();
    NodeRemoteInterpreters readBack = new NodeRemoteInterpreters();
    readBack.loadState(saved);
    NodeJSRemoteSdkAdditionalData data = readBack.getInterpreters().get(0);
    assertEquals(SshCredentialsType.getInstance(), data.getRemoteConnectionType());
    assertEquals("ssh://me@devbox:22/opt/node/bin/node", data.getSdkId());
    assertEquals("/opt/node/bin/node", data.getInterpreterPath());
    assertEquals(".webstorm_nodejs_helpers", data.getHelpersPath());
    assertEquals("18.19.0", data.getVersionString());
    // The saved mapping turns <project>/app.js into /srv/app/app.js.
    assertEquals("/srv/app/app.js", data.getPathMappings().convertToRemote(dir.resolve("app.js").toString()));

    RemoteSdkUsagesProvider usages = RemoteSdkUsagesProvider.EP_NAME.getExtensionList().get(0);
    // With no project, the usages provider lists the SSH credentials type; for a freshly opened
    // project it lists none.
    assertEquals(List.of(SshCredentialsType.class), usages.getRemoteSdkTypes(null));
    assertEquals(List.of(), usages.getRemoteSdkTypes(Launcher.openProject(dir)));
  }

  @Test
  void dockerInterpreterNeedsNoConnectionTestAndGetsTheHelpersFolderName() throws Exception {
    // No remote output is set, yet the Docker interpreter is added, and its path falls back to
    // plain "node".
    String output = addRemoteInterpreter("Docker", Map.of("image", "node:18"));
    assertTrue(output.contains("Added remote interpreter docker://node:18/node"), output);
    NodeJSRemoteSdkAdditionalData data = NodeRemoteInterpreters.getInstance().getInterpreters().get(0);
    assertEquals(".webstorm_nodejs_helpers", data.getHelpersPath());
    assertEquals("node", data.getInterpreterPath());
  }

  @Test
  void theDialogRefusesAnInterpreterThatExistsOrWhoseVersionIsUnknown() throws Exception {
    // No version reply is set here, so version detection is cancelled and the dialog adds nothing.
    String output = addRemoteInterpreter("SSH", Map.of("host", "devbox", "user", "me"));
    assertTrue(output.contains("Detection of the Node.js version was cancelled"), output);
    assertTrue(output.contains("No remote interpreter was added"), output);

    assertTrue(addRemoteInterpreter("Docker", Map.of("image", "node:18")).contains("Added remote interpreter"));
    output = addRemoteInterpreter("Docker", Map.of("image", "node:18"));
    assertTrue(output.contains("The same interpreter already exists: docker://node:18/node"), output);
    assertEquals(1, NodeRemoteInterpreters.getInstance().getInterpreters().size());
  }

  @Test
  void aSavedSshConfigurationMustStillExistWhenAProjectAsksForTheInterpreter() throws Exception {
    SshConfig config = new SshConfig(true);
    config.setHost("devbox");
    var project = Launcher.openProject(dir);
    SshConfigManager.getInstance(project).addConfig(config);
    // The interpreter stores only the id of the SSH configuration, which is held per project.
    NodeJSRemoteSdkAdditionalData data = NodeRemoteRunTest.addInterpreter(SshConfigCredentialsType.getInstance(), Map.of("ssh-config", config.getId()),
                                                                          "/usr/bin/node");
    NodeBaseRemoteInterpreterManager manager = NodeBaseRemoteInterpreterManager.getInstanceBase();
    NodeJsRemoteInterpreter interpreter = new NodeJsRemoteInterpreter(data.getSdkId());
    assertNotNull(manager.getRemoteSdkAdditionalData(project, interpreter));

    // A second project lacks that SSH configuration, so resolving the same interpreter in it fails
    // with the message checked below.
    var otherProject = Launcher.openProject(Files.createDirectory(dir.resolve("other")));
    RemoteSdkException e = assertThrows(RemoteSdkException.class, () -> manager.getRemoteSdkAdditionalData(otherProject, interpreter));
    assertEquals("No SSH configuration is found for interpreter " + data.getSdkId(), e.getMessage());
    // An id that matches no registered interpreter fails as well.
    assertThrows(RemoteSdkException.class, () -> manager.getRemoteSdkAdditionalData(project, new NodeJsRemoteInterpreter("ssh://nobody@nowhere:22/node")));
  }
}
