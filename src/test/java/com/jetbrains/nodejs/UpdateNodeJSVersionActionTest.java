/*
 * Checks the action that sets the Node.js source location. It opens a project and makes a
 * node-v0.4.0 folder, then sets a headless dialog user that types that path into the dialog's
 * combo box and confirms. The action is then run on the project. The test checks the saved node
 * path, the new content root with test and deps excluded, and, once the project is disposed, the
 * path written to .idea/misc.xml.
 */
package com.jetbrains.nodejs;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.ComboboxWithBrowseButton;
import host.HostProject;
import host.Launcher;
import host.PluginDescriptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.jetbrains.nodejs.UiDriver.findVisible;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "Specify NodeJS location" adds the Node.js source folder as a content root and remembers it in the project file (.idea/misc.xml). */
class UpdateNodeJSVersionActionTest {
  @Test
  void nodeSourceFolderBecomesContentRoot(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder.resolve("project"));
    // This folder is the path typed into the dialog, and the test expects it back as both the
    // setting and a content root.
    Path nodeSources = Files.createDirectories(folder.resolve("node-v0.4.0"));
    // The callback answers each dialog in place of a user: it fills the combo box editor with the
    // path and presses the default button.
    DialogWrapper.setHeadlessUser(dialog -> {
      findVisible(dialog.getContentPanel(), ComboboxWithBrowseButton.class, c -> true).getComboBox().getEditor().setItem(nodeSources.toString());
      dialog.clickDefaultButton();
    });
    try {
      // The action is built from the class the plugin descriptor names for its id and receives an
      // event whose only data is the project.
      AnAction action = PluginDescriptor.newInstance(PluginDescriptor.getInstance().find("action", "id", "UpdateNodeJSVersionAction").className(), project);
      action.actionPerformed(new AnActionEvent(Map.of(CommonDataKeys.PROJECT, project), new Presentation()));
    }
    finally {
      // Cleared in finally so dialogs in later tests are not answered by this callback.
      DialogWrapper.setHeadlessUser(null);
    }
    assertEquals(nodeSources.toString(), NodeJSSupportSettings.getInstance(project).getNodePath());
    ContentEntry[] entries = ModuleRootManager.getInstance(ModuleManager.getInstance(project).getModules()[0]).getContentEntries();
    // orElseThrow fails the test if no content entry points at the node folder.
    ContentEntry nodeEntry = Arrays.stream(entries).filter(e -> e.getFile().toNioPath().equals(nodeSources)).findFirst().orElseThrow();
    // The test and deps subfolders must be excluded, in that order.
    assertEquals(List.of(nodeEntry.getUrl() + "/test", nodeEntry.getUrl() + "/deps"), nodeEntry.getExcludeFolderUrls());
    // Disposing the project writes its settings, so misc.xml is read only afterwards.
    Disposer.dispose(project);
    assertTrue(Files.readString(folder.resolve("project/.idea/misc.xml")).contains(nodeSources.toString()));
  }
}
