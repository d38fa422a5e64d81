/*
 * Tests automatic upload on save. Each test builds a project holding a mapped file, a file the
 * mapping excludes and a file outside the mapping. It configures a default server through
 * DeploymentFixture and runs the launcher's save command while capturing its standard output. It
 * then checks which files reached the server's folder. The server is either a local folder or an
 * embedded SFTP server. In each test, the mapped src/app.js lands at site/app.js under the
 * server's root.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.ultimate.UltimateVerifier;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import host.Launcher;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.nodejs.UiDriver.captureOut;
import static org.junit.jupiter.api.Assertions.*;

/** Saving a file uploads it to the default server under its mapped path; excluded and unmapped files stay here. */
class AutoUploadTest {
  static {
    // the tests start behind the host's edition check of web deployment
    UltimateVerifier.setCommercialEditionForTests();
  }

  /**
   * src/app.js is the file expected to upload; src/lib/util.js and README.md are the ones expected
   * to stay local.
   */
  private static Path project(Path folder) throws Exception {
    Path projectDir = Files.createDirectories(folder.resolve("project"));
    Files.createDirectories(projectDir.resolve("src/lib"));
    Files.writeString(projectDir.resolve("src/app.js"), "console.log('app')\n");
    Files.writeString(projectDir.resolve("src/lib/util.js"), "// excluded\n");
    Files.writeString(projectDir.resolve("README.md"), "not mapped\n");
    return projectDir;
  }

  private static String save(Path projectDir, String file) throws Exception {
    // Runs one save of the given project-relative file and returns what it printed to standard
    // output.
    return captureOut(() -> Launcher.run(List.of("--project", projectDir.toString(), "save", file), System.out));
  }

  @Test
  void savedMappedFileIsCopiedUnderItsDeploymentPath(@TempDir Path folder) throws Exception {
    Path projectDir = project(folder);
    Path serverDir = Files.createDirectories(folder.resolve("server"));
    DeploymentFixture.configure(projectDir, DeploymentFixture.localFolderServer(serverDir),
                                config -> config.setAutoUploadState(PublishConfig.AutoUploadState.ALWAYS));

    String output = save(projectDir, "src/app.js");
    assertTrue(output.contains("Automatic upload completed: 1 file transferred"), output);
    assertTrue(output.contains("[File Transfer] \n"), output);
    // The copy on the server must hold the same text as the project file.
    assertEquals("console.log('app')\n", Files.readString(serverDir.resolve("site/app.js")));

    save(projectDir, "src/lib/util.js");
    save(projectDir, "README.md");
    // Neither an excluded folder nor an unmapped file may appear anywhere the checks look on the
    // server.
    assertFalse(Files.exists(serverDir.resolve("site/lib")));
    assertFalse(Files.exists(serverDir.resolve("README.md")));
  }

  @Test
  void uploadOnExplicitSaveWaitsForTheSaveActionAndNeverUploadsNothing(@TempDir Path folder) throws Exception {
    Path projectDir = project(folder);
    Path serverDir = Files.createDirectories(folder.resolve("server"));
    WebServerConfig server = DeploymentFixture.localFolderServer(serverDir);
    DeploymentFixture.configure(projectDir, server, config -> config.setAutoUploadState(PublishConfig.AutoUploadState.ON_EXPLICIT_SAVE));
    save(projectDir, "src/app.js");
    // The launcher's save counts as the explicit save that this mode waits for.
    assertTrue(Files.exists(serverDir.resolve("site/app.js")));

    // The earlier upload is removed first, so the file's absence below shows that NEVER did not
    // upload it.
    Files.delete(serverDir.resolve("site/app.js"));
    DeploymentFixture.configure(projectDir, server, config -> config.setAutoUploadState(PublishConfig.AutoUploadState.NEVER));
    save(projectDir, "src/app.js");
    assertFalse(Files.exists(serverDir.resolve("site/app.js")));
  }

  @Test
  void sftpServerGetsTheSameUpload(@TempDir Path folder) throws Exception {
    Path projectDir = project(folder);
    Path serverDir = Files.createDirectories(folder.resolve("sftp-root"));
    SshServer sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port, and sshd.getPort() reads it back after start for
    // the server config.
    sshd.setPort(0);
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(folder.resolve("host.key")));
    // Only the one user name and password pair that the config below saves is accepted.
    sshd.setPasswordAuthenticator((user, password, session) -> "deploy".equals(user) && "secret".equals(password));
    sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    // The SFTP root maps to serverDir, so a remote root folder of / uploads into that directory.
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(serverDir));
    sshd.start();
    try {
      WebServerConfig server = new WebServerConfig();
      server.setId(WebServerConfig.getNextId());
      server.setName("sftp");
      server.getFileTransferConfig().accessType = AccessType.SFTP;
      server.getFileTransferConfig().host = "127.0.0.1";
      server.getFileTransferConfig().port = sshd.getPort();
      server.getFileTransferConfig().rootFolder = "/";
      // The credentials are stored for this server before the save needs them to log in.
      WebDeploymentCredentialHelper.saveCredentials(server, "deploy", "secret", true);
      DeploymentFixture.configure(projectDir, server, config -> config.setAutoUploadState(PublishConfig.AutoUploadState.ALWAYS));

      String output = save(projectDir, "src/app.js");
      // The output names the uploaded file by its remote SFTP URL.
      assertTrue(output.contains("sftp://127.0.0.1/site/app.js"), output);
      assertEquals("console.log('app')\n", Files.readString(serverDir.resolve("site/app.js")));
      save(projectDir, "src/lib/util.js");
      assertFalse(Files.exists(serverDir.resolve("site/lib")));
    }
    finally {
      // Stops the server at once, even when a check above failed.
      sshd.stop(true);
    }
  }
}
