/*
 * Checks two parts of remote browsing: the Remote Host tool window's tree for a local folder
 * server, printed by the launcher, and copy then paste of a remote item through
 * MoveCopyPasteSupport, using Apache Commons VFS file objects as the items.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.ultimate.UltimateVerifier;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.MoveCopyPasteSupport;
import host.Launcher;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.jetbrains.nodejs.UiDriver.captureOut;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Remote Host tool window lists the default server's folders, then its files. */
class RemoteHostTreeTest {
  static {
    // the tests start behind the host's edition check of web deployment
    UltimateVerifier.setCommercialEditionForTests();
  }

  @Test
  void treeListsFoldersAndFilesOfTheLocalFolderServer(@TempDir Path folder) throws Exception {
    Path projectDir = Files.createDirectories(folder.resolve("project/src")).getParent();
    Path serverDir = folder.resolve("server");
    Files.createDirectories(serverDir.resolve("site/js"));
    Files.writeString(serverDir.resolve("site/index.html"), "<html/>");
    Files.writeString(serverDir.resolve("robots.txt"), "");
    // The fixture's defaults are enough here, so the options callback is empty.
    DeploymentFixture.configure(projectDir, DeploymentFixture.localFolderServer(serverDir), config -> { });

    // captureOut collects what the launcher prints to System.out while it renders the tool window.
    String output = captureOut(() -> Launcher.run(List.of("--project", projectDir.toString(), "toolwindow", "Remote Host"), System.out));
    // Below the window title, the server root is listed as "local", with two spaces of indent per
    // level and folders before files: site before robots.txt, and js before index.html.
    assertTrue(output.contains("[Remote Host] local\n  local\n    site\n      js\n      index.html\n    robots.txt\n"), output);
  }

  @Test
  void anItemPastedIntoItsOwnFolderKeepsItsContent(@TempDir Path folder) throws Exception {
    Path page = Files.writeString(Files.createDirectories(folder.resolve("site")).resolve("index.html"), "<html/>");
    // Commons VFS resolves the file URI to the FileObject that the copy and paste providers
    // expect.
    FileObject item = VFS.getManager().resolveFile(page.toUri());
    MoveCopyPasteSupport support = new MoveCopyPasteSupport();
    support.getCopyProvider().performCopy(selected(item));
    // Pasting into the item's own parent targets the same folder, and the file's content must stay
    // the same.
    support.getPasteProvider().performPaste(selected(item.getParent()));
    assertEquals("<html/>", Files.readString(page));
  }

  private static DataContext selected(FileObject item) {
    // Puts the item, as a one-element array, under REMOTE_ITEMS in an action data context.
    return new AnActionEvent(Map.of(WebDeploymentDataKeys.REMOTE_ITEMS, new FileObject[]{item}), new Presentation()).getDataContext();
  }
}
