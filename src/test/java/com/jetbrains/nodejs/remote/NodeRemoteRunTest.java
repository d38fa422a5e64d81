package com.jetbrains.nodejs.remote;

import com.intellij.ultimate.UltimateVerifier;
import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.target.TargetedCommandLineBuilder;
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions;
import com.intellij.javascript.nodejs.interpreter.NodeTargetRunSetup;
import com.intellij.javascript.nodejs.interpreter.remote.NodeBaseRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.remote.CredentialsType;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.ssh.target.SshTargetType;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.nodejs.UiDriver;
import com.jetbrains.plugins.remotesdk.SshConfigCredentialsType;
import com.jetbrains.plugins.remotesdk.SshCredentialsType;
import com.jetbrains.plugins.remotesdk.target.vagrant.VagrantEnvironmentRequest;
import host.Launcher;
import com.intellij.docker.remote.DockerInterpreterContainerSettingsEditorDialog;
import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.nodejs.run.NodeJSRunConfigurationType;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.jetbrains.plugins.remotesdk.WebDeploymentCredentialsType;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs Node.js configurations on remote interpreters and checks the command lines printed for SSH,
 * web deployment, Vagrant, Docker and Docker Compose. addInterpreter registers interpreters in the
 * shared NodeRemoteInterpreters instance, building credentials from named fields as the dialog
 * does; they are deleted after each test. launch passes the project, a command and the Node.js
 * configuration type to the launcher. It returns the launcher's text followed by captured standard
 * output, so errors are matched at the start and the printed remote steps anywhere. Some tests
 * skip the launcher and start configurations or target setups directly on an opened project. Path
 * mappings, container settings and server or SSH configurations are set per test and decide how
 * local paths become remote ones.
 */
class NodeRemoteRunTest {
  @TempDir
  Path dir;

  @AfterEach
  void forgetInterpreters() {
    // Interpreters are held in a shared instance, so each test removes the ones it added and later
    // tests start with none.
    NodeRemoteInterpreters.getInstance().getInterpreters().forEach(data -> NodeRemoteInterpreters.getInstance().delete(data.getSdkId()));
  }

  /** An interpreter as the dialog makes it: its connection from the fields of its kind. */
  @SuppressWarnings("unchecked")
  static NodeJSRemoteSdkAdditionalData addInterpreter(CredentialsType<?> type, Map<String, String> fields, String interpreterPath) {
    // Only the interpreter path is set here; path mappings are left unset until a test adds them.
    NodeJSRemoteSdkAdditionalData data = new NodeJSRemoteSdkAdditionalData(interpreterPath);
    // The cast lets the credentials that fromFields builds be stored under the type's own key,
    // which the wildcard type alone would not allow.
    CredentialsType<Object> objectType = (CredentialsType<Object>)type;
    data.setCredentials(objectType.getCredentialsKey(), objectType.fromFields(fields));
    // Registering in the shared instance makes the id resolvable by the launcher and by the
    // manager in later calls.
    NodeRemoteInterpreters.getInstance().add(data);
    return data;
  }

  /** The launcher's run output, then what the far end printed. */
  private String launch(String... args) throws Exception {
    // Shorthand for the run command; each argument is a key=value pair, or an env:NAME=value
    // entry, for the configuration.
    return launcher("run", args);
  }

  private String launcher(String command, String... args) throws Exception {
    // The configuration type name follows the command, so every run and edit here uses a Node.js
    // run configuration.
    List<String> arguments = new ArrayList<>(List.of("--project", dir.toString(), command, "NodeJSConfigurationType"));
    arguments.addAll(List.of(args));
    return launch(arguments);
  }

  /** The launcher's output for the arguments, then what was printed on the standard output. */
  static String launch(List<String> arguments) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Input is empty so nothing waits on the console; the launcher's own text comes first, and
    // that is why errors can be matched with startsWith.
    String stdout = UiDriver.captureOut(() -> Launcher.run(arguments, InputStream.nullInputStream(), new PrintStream(bytes, true, StandardCharsets.UTF_8)));
    return bytes.toString(StandardCharsets.UTF_8) + stdout;
  }

  @Test
  void sshRunNeedsPathMappingsAndThenRunsTheMappedCommandLineOnTheHost() throws Exception {
    Files.writeString(dir.resolve("app.js"), "");
    NodeJSRemoteSdkAdditionalData data = addInterpreter(SshCredentialsType.getInstance(), Map.of("host", "devbox", "user", "me"), "/opt/node/bin/node");
    // No path mappings yet, so the run stops before any remote step with the error checked next.
    String output = launch("interpreter=" + data.getSdkId(), "js-file=app.js");
    assertTrue(output.startsWith("Error running 'Node.js': Path mappings for the selected interpreter are not set"), output);

    // Maps the project folder to /srv/app, so app.js becomes /srv/app/app.js and the working
    // directory /srv/app.
    data.setPathMappings(new PathMappingSettings(List.of(new PathMappingSettings.PathMapping(dir.toString(), "/srv/app"))));
    output = launch("interpreter=" + data.getSdkId(), "js-file=app.js", "node-options=--max-old-space-size=100",
                    "application-parameters=one", "env:MODE=dev");
    // The expected line shows the order of the parts: cd to the mapped folder, the env variable,
    // PATH prefixed with the interpreter's folder, node options, the mapped script, then the
    // application parameters.
    assertTrue(output.contains("[ssh me@devbox:22] cd /srv/app && MODE=dev PATH=/opt/node/bin:$PATH /opt/node/bin/node --max-old-space-size=100 /srv/app/app.js one"),
               output);
    assertTrue(output.contains("Process finished with exit code 0"), output);

    // heap snapshots: the proxy that loads the script is copied to the remote working directory and run there, its port forwarded;
    // the copy is deleted after the run
    output = launch("interpreter=" + data.getSdkId(), "js-file=app.js", "heap-snapshots=true", "v8-profiler-package=/opt/v8-profiler");
    // Group 1 captures the uploaded proxy's remote path, and the \1 backreferences check that the
    // same file is run and then deleted, after the port is forwarded to the same port on the host.
    assertTrue(output.matches("(?s).*\\[ssh me@devbox:22] upload \\d+ characters to (/srv/app/v8profilerProxy\\d+\\.js)\n"
                              + "\\[ssh me@devbox:22] forward localhost:5860 to localhost:5860\n"
                              + "\\[ssh me@devbox:22] cd /srv/app && PATH=/opt/node/bin:\\$PATH /opt/node/bin/node \\1\n"
                              + "\\[ssh me@devbox:22] delete \\1\n.*"), output);
  }

  @Test
  void webDeploymentInterpreterRunsOnTheHostOfItsSftpServerWhileTheServerExists() throws Exception {
    UltimateVerifier.setCommercialEditionForTests(); // the test starts behind the host's edition check of web deployment
    Files.writeString(dir.resolve("app.js"), "");
    Project project = Launcher.openProject(dir);
    WebServerConfig server = new WebServerConfig();
    server.setId("web-1");
    server.setName("web");
    // The interpreter reaches its host through this server's SFTP settings: host web.example, port
    // 2222 and user deploy.
    server.getFileTransferConfig().accessType = AccessType.SFTP;
    server.getFileTransferConfig().host = "web.example";
    server.getFileTransferConfig().port = 2222;
    server.getFileTransferConfig().userName = "deploy";
    WebServersConfigManager.getInstance(project).addServer(server);
    // The interpreter refers to the server only by its id, web-1, so the server is looked up again
    // at each start.
    NodeJSRemoteSdkAdditionalData data = addInterpreter(WebDeploymentCredentialsType.getInstance(), Map.of("deployment-server", "web-1"), "/usr/bin/node");
    data.setPathMappings(new PathMappingSettings(List.of(new PathMappingSettings.PathMapping(dir.toString(), "/var/www"))));
    NodeJsRunConfiguration configuration = (NodeJsRunConfiguration)RunManager.getInstance(project)
      .createRunConfiguration("web", NodeJSRunConfigurationType.getInstance().getDefaultConfigurationFactory()).getConfiguration();
    configuration.setInterpreterRef(NodeJsInterpreterRef.create(data.getSdkId()));
    configuration.setInputPath(dir.resolve("app.js").toString());
    // Starts the configuration directly on the opened project and waits for the process, capturing
    // what it prints.
    String run = UiDriver.captureOut(() -> Launcher.start(project, configuration).getProcessHandler().waitFor());
    assertTrue(run.contains("[ssh deploy@web.example:2222] PATH=/usr/bin:$PATH /usr/bin/node /var/www/app.js"), run);

    // With every server removed, the interpreter's server id no longer resolves, so starting
    // throws instead of running.
    WebServersConfigManager.getInstance(project).setServers(List.of());
    ExecutionException e = assertThrows(ExecutionException.class, () -> Launcher.start(project, configuration));
    assertEquals("No deployment configuration is found for interpreter sftp://web-1/usr/bin/node", e.getMessage());
  }

  @Test
  void sshFactoriesServeTheirCredentialKindsAndNoOther() throws Exception {
    Project project = Launcher.openProject(dir);
    // The SSH configuration supplies the user ci and the host buildhost, which the run line
    // further below must show.
    SshConfig config = new SshConfig(true);
    config.setHost("buildhost");
    config.setUsername("ci");
    SshConfigManager.getInstance(project).addConfig(config);
    NodeJSRemoteSdkAdditionalData ssh = addInterpreter(SshCredentialsType.getInstance(), Map.of("host", "devbox", "user", "me"), "/usr/bin/node");
    NodeJSRemoteSdkAdditionalData sshConfig = addInterpreter(SshConfigCredentialsType.getInstance(), Map.of("ssh-config", config.getId()), "/usr/bin/node");
    NodeJSRemoteSdkAdditionalData docker = addInterpreter(DockerCredentialsType.getInstance(), Map.of("image", "node:18"), "node");

    List<NodeRemoteTargetRunSetupFactory<?>> factories = NodeRemoteTargetRunSetupFactory.EP_NAME.getExtensionList();
    // Three factories are registered, in this order; none of them handles Docker.
    assertEquals(List.of(NodeSshTargetRunSetupFactory.class, NodeSshConfigTargetRunSetupFactory.class, NodeWebDeploymentTargetRunSetupFactory.class),
                 factories.stream().map(Object::getClass).toList());
    for (NodeJSRemoteSdkAdditionalData data : List.of(ssh, sshConfig, docker)) {
      List<Class<?>> serving = new ArrayList<>();
      for (NodeRemoteTargetRunSetupFactory<?> factory : factories) {
        // A factory that does not serve an interpreter's credential kind returns null instead of a
        // setup.
        if (NodeRemoteTargetRunSetupFactoryKt.createTargetRunSetup(factory, project, data, new NodeTargetRunOptions()) != null) {
          serving.add(factory.getClass());
        }
      }
      // Each SSH kind is served by exactly its own factory, and the Docker interpreter by none.
      assertEquals(data == ssh ? List.of(NodeSshTargetRunSetupFactory.class)
                   : data == sshConfig ? List.of(NodeSshConfigTargetRunSetupFactory.class) : List.of(), serving);
    }

    NodeBaseRemoteInterpreterManager manager = NodeBaseRemoteInterpreterManager.getInstanceBase();
    // An interpreter tied to an SSH configuration runs on the SSH target type.
    assertEquals(SshTargetType.INSTANCE, manager.getTargetEnvironmentType(new NodeJsRemoteInterpreter(sshConfig.getSdkId())));
    NodeTargetRunSetup setup = manager.createTargetRunSetup(project, new NodeJsRemoteInterpreter(sshConfig.getSdkId()), new NodeTargetRunOptions());
    TargetedCommandLineBuilder builder = new TargetedCommandLineBuilder();
    setup.configureCommandLine(builder, EnvironmentVariablesData.DEFAULT);
    // Port 9229 is passed to createProcess, and it shows up as a forward to the same local port
    // before the command runs as ci on buildhost.
    String run = UiDriver.captureOut(() -> setup.getTargetEnvironmentRequest().prepareEnvironment().createProcess(builder.build(), List.of(9229)));
    assertTrue(run.contains("[ssh ci@buildhost:22] forward localhost:9229 to localhost:9229\n[ssh ci@buildhost:22] PATH=/usr/bin:$PATH /usr/bin/node"), run);
    // For the Docker interpreter, asking for the target type throws IllegalStateException, while
    // creating a setup throws ExecutionException with the message checked below.
    assertThrows(IllegalStateException.class, () -> manager.getTargetEnvironmentType(new NodeJsRemoteInterpreter(docker.getSdkId())));
    ExecutionException e = assertThrows(ExecutionException.class,
                                        () -> manager.createTargetRunSetup(project, new NodeJsRemoteInterpreter(docker.getSdkId()), new NodeTargetRunOptions()));
    assertEquals("Remote interpreter docker://node:18/node is not supported in this configuration", e.getMessage());

    // Clearing the project's SSH configurations leaves the stored configuration id dangling, so
    // creating a setup fails.
    SshConfigManager.getInstance(project).getConfigs().clear();
    e = assertThrows(ExecutionException.class,
                     () -> manager.createTargetRunSetup(project, new NodeJsRemoteInterpreter(sshConfig.getSdkId()), new NodeTargetRunOptions()));
    assertTrue(e.getMessage().startsWith("No SSH configuration is found"), e.getMessage());
  }

  @Test
  void vagrantSetupPutsNodesFolderInPlaceOfThePathWhereSshPrependsIt() {
    NodeJSRemoteSdkAdditionalData data = new NodeJSRemoteSdkAdditionalData("/home/vagrant/.nvm/bin/node");
    // The starting PATH is /usr/bin, and the two setups below treat it differently.
    EnvironmentVariablesData env = EnvironmentVariablesData.create(Map.of("PATH", "/usr/bin"), false);
    TargetedCommandLineBuilder vagrant = new TargetedCommandLineBuilder();
    new NodeVagrantRemoteTargetRunSetup(new NodeTargetRunOptions(), data, new VagrantEnvironmentRequest(new SshConfig(true)), new PathMappingSettings())
      .configureCommandLine(vagrant, env);
    // The Vagrant setup replaces PATH with the node's folder, /home/vagrant/.nvm/bin, and drops
    // /usr/bin.
    assertEquals("PATH=/home/vagrant/.nvm/bin /home/vagrant/.nvm/bin/node", vagrant.build().toString());
    TargetedCommandLineBuilder ssh = new TargetedCommandLineBuilder();
    new NodeRemoteTargetRunSetup(new NodeTargetRunOptions(), data, new VagrantEnvironmentRequest(new SshConfig(true)), new PathMappingSettings())
      .configureCommandLine(ssh, env);
    // The plain remote setup instead puts the node's folder in front:
    // /home/vagrant/.nvm/bin:/usr/bin.
    assertEquals("PATH=/home/vagrant/.nvm/bin:/usr/bin /home/vagrant/.nvm/bin/node", ssh.build().toString());
  }

  @Test
  void dockerRunWithGeneratedImageBuildsItFromTheProjectAndRunsTheScriptInIt() throws Exception {
    Files.writeString(dir.resolve("app.js"), "");
    Files.writeString(dir.resolve("package.json"), "{\"name\": \"app\"}");
    NodeJSRemoteSdkAdditionalData data = addInterpreter(DockerCredentialsType.getInstance(), Map.of("image", "node:18"), "node");
    // With docker-auto-configure on, an image is built from the project first; the inspect option
    // sets the port to publish.
    String output = launch("interpreter=" + data.getSdkId(), "js-file=app.js", "docker-auto-configure=true", "node-options=--inspect=0.0.0.0:9229");
    // The volume in the docker command uses the project's resolved path, so the expected text is
    // built from toRealPath.
    String project = dir.toRealPath().toString();
    // The generated Dockerfile starts from the interpreter's image and installs the project's
    // dependencies from package.json in /tmp/project_modules.
    assertTrue(output.contains("FROM node:18\nWORKDIR /tmp/project_modules\nCOPY package.json /tmp/project_modules/package.json\nRUN npm install .\n" +
                               "COPY start.sh /tmp/project_modules/start.sh"), output);
    assertTrue(output.contains("--- start.sh:\n#!/bin/sh\n# Created by the host IDE\ncp -r -L /tmp/project_modules/node_modules /opt/project"), output);
    assertTrue(output.contains("npm --no-bin-links install .)\nnode \"$@\""), output);
    // The container mounts the project at /opt/project, publishes and exposes port 9229 from the
    // inspect option, and runs an image named after the lowercased project folder through the
    // start script.
    assertTrue(output.contains("docker run --rm -w /opt/project -e JETBRAINS_REMOTE_RUN=1 -v " + project + ":/opt/project -p 9229:9229 --expose=9229 "
                               + dir.getFileName().toString().toLowerCase() + " /bin/sh /tmp/project_modules/start.sh --inspect=0.0.0.0:9229 /opt/project/app.js"),
               output);
    // The Dockerfile is written into the project folder, but start.sh is not, because the image
    // holds its only copy.
    assertTrue(Files.isRegularFile(dir.resolve("JetBrains.Dockerfile")));
    assertTrue(Files.notExists(dir.resolve("start.sh")), "the start script is in the image");
  }

  @Test
  void dockerRunTakesTheContainerSettingsAndNeedsAVolumeWithoutGeneratedImage() throws Exception {
    Files.writeString(dir.resolve("app.js"), "");
    NodeJSRemoteSdkAdditionalData data = addInterpreter(DockerCredentialsType.getInstance(), Map.of("image", "node:18"), "node");
    // No auto configure and no volume are set, so the remote paths cannot be worked out and the
    // run fails at once.
    String output = launch("interpreter=" + data.getSdkId(), "js-file=app.js");
    assertTrue(output.startsWith("Error running 'Node.js': Remote working directory and target file can not be determined."), output);
  }

  @Test
  void containerSettingsEditedInTheRunConfigurationEditorAreSavedAndReachTheContainer() throws Exception {
    Files.writeString(dir.resolve("app.js"), "");
    NodeJSRemoteSdkAdditionalData data = addInterpreter(DockerCredentialsType.getInstance(), Map.of("image", "node:18"), "node");
    // One callback answers every dialog. Inside the container settings dialog it sets ports and
    // volumes. In any other dialog it clicks the "..." button of the panel labelled "Docker
    // container settings:", which opens the container dialog, then ticks Auto configure. Each
    // dialog is then closed with its default button.
    DialogWrapper.setHeadlessUser(dialog -> {
      if (dialog instanceof DockerInterpreterContainerSettingsEditorDialog) {
        UiDriver.findVisible(dialog.getContentPanel(), JTextArea.class, area -> "ports".equals(area.getName())).setText("8080:3000");
        UiDriver.findVisible(dialog.getContentPanel(), JTextArea.class, area -> "volumes".equals(area.getName())).setText("/home/me/data:/data");
      }
      else {
        JPanel docker = UiDriver.findVisible(dialog.getContentPanel(), JPanel.class, panel -> Arrays.stream(panel.getComponents())
          .anyMatch(c -> c instanceof JLabel label && "Docker container settings:".equals(label.getText())));
        UiDriver.findVisible(docker, JButton.class, button -> "...".equals(button.getText())).doClick();
        UiDriver.findVisible(dialog.getContentPanel(), JCheckBox.class, box -> "Auto configure".equals(box.getText())).doClick();
      }
      dialog.clickDefaultButton();
    });
    String output;
    try {
      // The edit command opens the run configuration editor and prints the saved configuration,
      // and the finally block clears the headless user even if it fails.
      output = launcher("edit", "interpreter=" + data.getSdkId(), "js-file=app.js");
    }
    finally {
      DialogWrapper.setHeadlessUser(null);
    }
    // Cuts the saved configuration element out of the output, from "<configuration" through its
    // closing tag.
    String saved = output.substring(output.indexOf("<configuration"), output.indexOf("</configuration>") + "</configuration>".length());
    assertTrue(saved.contains("docker-auto-configure=\"true\""), saved);
    assertTrue(saved.contains("<DockerPortBindingImpl containerPort=\"3000\" hostPort=\"8080\" />"), saved);

    Project project = Launcher.openProject(dir);
    RunConfiguration configuration = RunManager.getInstance(project)
      .createRunConfiguration("docker", NodeJSRunConfigurationType.getInstance().getDefaultConfigurationFactory()).getConfiguration();
    // The saved XML is read into a new configuration on a freshly opened project, so the run uses
    // only what was saved.
    configuration.readExternal(new SAXBuilder().build(new StringReader(saved)).getRootElement());
    String run = UiDriver.captureOut(() -> Launcher.start(project, configuration).getProcessHandler().waitFor());
    // The run line carries the project volume, then the edited volume, the port binding 8080:3000
    // and the exposed container port 3000.
    assertTrue(run.contains("-v " + dir.toRealPath() + ":/opt/project -v /home/me/data:/data -p 8080:3000 --expose=3000 node:18 node /opt/project/app.js"), run);
  }

  @Test
  void composeRunPublishesTheOpenPortsAsTheyAreAndMapsTheCommandLine() throws Exception {
    Files.writeString(dir.resolve("app.js"), "");
    NodeJSRemoteSdkAdditionalData data = addInterpreter(DockerComposeCredentialsType.getInstance(),
                                                        Map.of("compose-files", "docker-compose.yml", "service", "web"), "node");
    // The inspect option's port 9229 must reach the compose run as -p 9229:9229, unchanged.
    String output = launch("interpreter=" + data.getSdkId(), "js-file=app.js", "node-options=--inspect=9229");
    String project = dir.toRealPath().toString();
    // The command keeps the compose file and service web, and mounts the project's real path at
    // /opt/project, which is also its working directory.
    assertTrue(output.contains("docker-compose -f docker-compose.yml run --rm -p 9229:9229 -v " + project + ":/opt/project -w /opt/project web "
                               + "node --inspect=9229 /opt/project/app.js"), output);
  }
}
