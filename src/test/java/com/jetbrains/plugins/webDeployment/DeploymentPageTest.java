/*
 * Drives the Deployment settings page without a screen. openPage builds the configurable
 * registered with id web.server and loads its settings on the EDT. addServer scripts the Add
 * dialog through a headless user callback, then clicks Add. field and click find visible widgets
 * by label or button text. Each test applies the page and reads back what WebServersConfigManager
 * and PublishConfig stored, in two cases after disposing and reopening the project. Swing work
 * goes through onEdt, whose lambdas return null when there is no result.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.ultimate.UltimateVerifier;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import host.HostProject;
import host.Launcher;
import host.PluginDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.nodejs.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** Servers added on the Deployment page with their mappings and excluded paths are stored with the project. */
class DeploymentPageTest {
  static {
    // the tests start behind the host's edition check of web deployment
    UltimateVerifier.setCommercialEditionForTests();
  }

  @AfterEach
  void noHeadlessUser() {
    // Clears any dialog script left by addServer, so it cannot answer dialogs in another test.
    DialogWrapper.setHeadlessUser(null);
  }

  static Configurable openPage(HostProject project) throws Exception {
    PluginDescriptor.Entry entry = PluginDescriptor.getInstance().find("com.intellij.projectConfigurable", "id", "web.server");
    Configurable page = PluginDescriptor.newInstance(entry.className(), project);
    // createComponent builds the UI first, then reset loads the stored servers into it.
    onEdt(() -> {
      page.createComponent();
      page.reset();
      return null;
    });
    return page;
  }

  /** The field of the visible label that starts with the text. */
  private static <T extends Component> T field(JComponent root, String label, Class<T> type) {
    // Matches labels by prefix, so a caller can pass the start of a longer label, and returns the
    // component the label is set for, cast to the requested type.
    return type.cast(findVisible(root, JLabel.class, l -> l.getText() != null && l.getText().startsWith(label)).getLabelFor());
  }

  private static void click(JComponent root, String text) {
    // Matches the button text exactly.
    findVisible(root, AbstractButton.class, b -> text.equals(b.getText())).doClick();
  }

  /** Adds a server as a user does: the Add button, then its name and type in the dialog. */
  static void addServer(Configurable page, String name, AccessType type) throws Exception {
    // Installed before the click, because the click opens the dialog and the callback answers it.
    DialogWrapper.setHeadlessUser(dialog -> {
      JComponent content = dialog.getContentPanel();
      field(content, "Name:", JTextField.class).setText(name);
      field(content, "Type:", JComboBox.class).setSelectedItem(type);
      dialog.clickDefaultButton();
    });
    onEdt(() -> {
      click(page.createComponent(), "Add");
      return null;
    });
  }

  private static void selectTab(JComponent root, String title) {
    // Picks the visible tab pane that contains a tab with this title.
    JTabbedPane tabs = findVisible(root, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
    tabs.setSelectedIndex(tabs.indexOfTab(title));
  }

  @Test
  void localFolderServerWithMappingAndExcludedPathIsStoredWithTheProject(@TempDir Path folder) throws Exception {
    Path projectDir = Files.createDirectories(folder.resolve("project"));
    Path source = Files.createDirectories(projectDir.resolve("src"));
    Path serverDir = Files.createDirectories(folder.resolve("server"));
    HostProject project = Launcher.openProject(projectDir);
    Configurable page = openPage(project);
    addServer(page, "local", AccessType.MOUNT);
    onEdt(() -> {
      JComponent root = page.createComponent();
      field(root, "Folder:", TextFieldWithBrowseButton.class).setText(serverDir.toString());
      // Makes the server project-level, which the reopened project checks with isProjectLevel.
      findVisible(root, AbstractButton.class, b -> "Visible only for this project".equals(b.getText())).setSelected(true);
      selectTab(root, "Mappings");
      field(root, "Local path:", TextFieldWithBrowseButton.class).setText(source.toString());
      field(root, "Deployment path in the folder", TextFieldWithBrowseButton.class).setText("/site");
      field(root, "Web path on server", JTextField.class).setText("/");
      click(root, "Use this server as default");
      selectTab(root, "Excluded Paths");
      field(root, "Path:", TextFieldWithBrowseButton.class).setText(source.resolve("lib").toString());
      click(root, "Exclude Local Path");
      // The edits must mark the page modified before apply stores them.
      assertTrue(page.isModified());
      page.apply();
      return null;
    });
    // Disposing and reopening shows what was persisted rather than what is held in memory.
    Disposer.dispose(project);

    HostProject reopened = Launcher.openProject(projectDir);
    WebServerConfig server = PublishConfig.getInstance(reopened).findDefaultServer();
    assertNotNull(server);
    assertEquals("local", server.getName());
    assertTrue(server.isProjectLevel());
    assertEquals(AccessType.MOUNT, server.getAccessType());
    assertEquals(serverDir.toString(), server.getFileTransferConfig().mountedFolder);
    List<DeploymentPathMapping> mappings = PublishConfig.getInstance(reopened).getPathMappings(server.getId());
    assertEquals(1, mappings.size());
    // The stored local path uses forward slashes, so backslashes in the expected path are replaced
    // first; the excluded path is compared as given.
    assertEquals(source.toString().replace('\\', '/'), mappings.get(0).getLocalPath());
    assertEquals("/site", mappings.get(0).getDeployPath());
    assertEquals(List.of(new ExcludedPath(true, source.resolve("lib").toString())), PublishConfig.getInstance(reopened).getExcludedPaths(server.getId()));
    Configurable again = openPage(reopened);
    JTree tree = onEdt(() -> findVisible(again.createComponent(), JTree.class, t -> true));
    // The first row of the reopened page's server tree shows the server name.
    assertEquals("local", onEdt(() -> String.valueOf(tree.getPathForRow(0).getLastPathComponent())));
    Disposer.dispose(reopened);
  }

  @Test
  void serversOfOneNameAreToldApartAndAnEmptyNameIsRefused(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder);
    Configurable page = openPage(project);
    // A server with an empty name is not added, so the tree stays empty.
    addServer(page, "", AccessType.LOCAL);
    assertEquals(0, onEdt(() -> findVisible(page.createComponent(), JTree.class, t -> true).getRowCount()));

    addServer(page, "web", AccessType.LOCAL);
    // The second server of the same name becomes "web (1)"; sorting makes the check independent of
    // list order.
    addServer(page, "web", AccessType.LOCAL);
    onEdt(() -> {
      page.apply();
      return null;
    });
    assertEquals(List.of("web", "web (1)"), WebServersConfigManager.getInstance(project).getServers(false).stream().map(WebServerConfig::getName).sorted().toList());

    onEdt(() -> {
      JComponent root = page.createComponent();
      findVisible(root, JTree.class, t -> true).setSelectionRow(0);
      // A name of one space counts as empty, so apply throws the ConfigurationException checked
      // below.
      field(root, "Name:", JTextField.class).setText(" ");
      return null;
    });
    ConfigurationException refused = assertThrows(ConfigurationException.class, () -> onEdt(() -> {
      page.apply();
      return null;
    }));
    assertEquals("Web server name should not be empty", refused.getMessage());
    // Empties the server list before the project closes.
    WebServersConfigManager.getInstance(project).setServers(List.of());
    Disposer.dispose(project);
  }

  @Test
  void projectServerNamedLikeAnIdeServerIsRenamedWhenTheProjectOpens(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder);
    WebServerConfig ideServer = DeploymentFixture.localFolderServer(folder);
    ideServer.setName("web");
    // The clone keeps the name "web", and only the clone is made project-level.
    WebServerConfig projectServer = ideServer.clone();
    projectServer.setIsProjectLevel(true);
    WebServersConfigManager.getInstance(project).setServers(List.of(ideServer, projectServer));
    Disposer.dispose(project);

    HostProject reopened = Launcher.openProject(folder);
    WebServersConfigManager servers = WebServersConfigManager.getInstance(reopened);
    // Waits for the work started by opening the project, where the rename happens.
    waitForIdle();
    try {
      WebServerConfig renamed = servers.getServers(false).stream().filter(WebServerConfig::isProjectLevel).findFirst().orElseThrow();
      // The project server gets the suffix " (project level)" and an ID different from the IDE
      // server's.
      assertEquals("web (project level)", renamed.getName());
      assertNotEquals(ideServer.getId(), renamed.getId());
    }
    finally {
      // Runs even when the checks fail, so the servers are removed before the project closes.
      servers.setServers(List.of());
      Disposer.dispose(reopened);
    }
  }
}
