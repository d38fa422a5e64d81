/*
 * Checks the Node.js settings page in two ways: as printed by the host's settings command, and as
 * built directly from its plugin registration and driven on the event dispatch thread. The first
 * test compares the page with the interpreter path and version that the shell reports for node.
 * The second types an interpreter path that does not exist and applies it. Apply stores the
 * interpreter in the global settings, so the finally block stores new settings to keep the missing
 * path out of later tests.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.openapi.options.Configurable;
import com.intellij.ui.TextFieldWithHistory;
import host.HostProject;
import host.Launcher;
import host.PluginDescriptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JComponent;
import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.nodejs.UiDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Node.js settings page shows the interpreter found on this machine and the version it reports. */
class NodeSettingsPageTest {
  @Test
  void settingsCommandShowsInterpreterAndVersion(@TempDir Path folder) throws Exception {
    String output = captureOut(() -> Launcher.run(List.of("--project", folder.toString(), "settings", "settings.nodejs"), System.out));
    assertTrue(output.contains("\n  " + shell("command -v node") + "\n"), output);
    // substring(1) drops the leading v that node -v prints, so v20.11.0 becomes 20.11.0.
    assertTrue(output.contains("\n  " + shell("node -v").substring(1) + "\n"), output);
    assertTrue(output.contains("Core module sources are not set up"), output);
  }

  @Test
  void interpreterThatIsNoFileHasNoVersionAndIsStoredOnApply(@TempDir Path folder) throws Exception {
    HostProject project = Launcher.openProject(folder);
    PluginDescriptor.Entry entry = PluginDescriptor.getInstance().find("com.intellij.projectConfigurable", "id", "settings.nodejs");
    Configurable page = PluginDescriptor.newInstance(entry.className(), project);
    // The page is created and reset on the event dispatch thread, and waitForIdle then lets any
    // queued work finish before the field is changed.
    JComponent component = onEdt(() -> {
      JComponent c = page.createComponent();
      page.reset();
      return c;
    });
    waitForIdle();
    String missing = folder.resolve("no-node").toString();
    onEdt(() -> {
      // The first visible history text field on the page is taken to be the interpreter field.
      findVisible(component, TextFieldWithHistory.class, f -> true).setText(missing);
      return null;
    });
    waitForIdle();
    List<String> texts = onEdt(() -> visibleTexts(component));
    assertTrue(texts.contains("not found"), texts.toString());
    assertTrue(texts.contains("Cannot detect the Node.js version of the selected interpreter"), texts.toString());
    // The typed path differs from the stored one, so the page reports a change and apply has
    // something to store.
    assertTrue(onEdt(page::isModified));
    try {
      onEdt(() -> {
        page.apply();
        return null;
      });
      assertEquals(missing, NodeSettingsUtil.getSettings().getInterpreterPath());
    }
    finally {
      NodeSettingsUtil.storeSettings(new NodeSettings("", false));
    }
  }
}
