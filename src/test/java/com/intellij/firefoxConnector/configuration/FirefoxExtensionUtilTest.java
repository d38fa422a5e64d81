/*
 * Builds a plugins folder with a packed extension and a one-profile profiles.ini in a temporary
 * folder. The IDE is pointed at them through a system property and the Firefox settings. Then
 * ensureFirefoxExtensionInstalled is called three times with scripted dialog answers, and the
 * state of each result is checked at once.
 */
package com.intellij.firefoxConnector.configuration;

import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.ide.browsers.firefox.FirefoxSettings;
import com.intellij.openapi.ui.Messages;
import org.jetbrains.concurrency.Promise;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The IDE's Firefox extension is installed into the Firefox profile once the user agrees, with the product's name. */
class FirefoxExtensionUtilTest {
  @AfterEach
  void forgetAnswer() {
    // Scripted answers and the plugins path would otherwise carry over into later tests.
    Messages.setTestAnswer(null);
    System.clearProperty("host.plugins.path");
  }

  @Test
  void extensionIsUnpackedIntoTheProfileOnceTheUserAgrees(@TempDir Path folder) throws Exception {
    // The extension sits under the plugins path set below, at the place the install reads it from.
    Path xpi = Files.createDirectories(folder.resolve("plugins/JavaScriptDebugger/extensions")).resolve("jb.xpi");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(xpi))) {
      // The version written here is read back from the unpacked copy.
      entry(zip, "install.rdf", """
        <RDF xmlns="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:em="http://www.mozilla.org/2004/em-rdf#">
          <Description><em:version>0.6.2</em:version></Description>
        </RDF>""");
      // The placeholder is checked to come out replaced by the product's name.
      entry(zip, "chrome/chromeFiles/content/browserOverlay.xul", "<menu label=\"PRODUCT_NAME\"/>");
    }
    System.setProperty("host.plugins.path", folder.resolve("plugins").toString());
    // A single relative default profile, so its folder resolves to p.default beside the ini file.
    Files.writeString(folder.resolve("profiles.ini"), "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nIsRelative=1\nPath=p.default\nDefault=1\n");
    FirefoxSettings settings = (FirefoxSettings)WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.FIREFOX).getSpecificSettings();
    settings.setProfilesIniPath(folder.resolve("profiles.ini").toString());

    Messages.setTestAnswer(Messages.CANCEL);
    // The state is read right away, so the call must have settled before it returns.
    assertEquals(Promise.State.REJECTED, FirefoxExtensionUtil.ensureFirefoxExtensionInstalled(null).getState());

    Messages.setTestAnswer(Messages.OK);
    assertEquals(Promise.State.SUCCEEDED, FirefoxExtensionUtil.ensureFirefoxExtensionInstalled(null).getState());
    // The extension is unpacked into the profile's extensions folder, under a folder named by the
    // extension's id.
    Path extension = folder.resolve("p.default/extensions/firefox-connector@jetbrains.com");
    assertEquals("<menu label=\"the host IDE\"/>", Files.readString(extension.resolve("chrome/chromeFiles/content/browserOverlay.xul")));
    assertEquals("0.6.2", FirefoxExtensionUtil.getExtensionVersion(extension.resolve("install.rdf").toFile()));

    // the installed version is the current one: nothing is asked
    Messages.setTestAnswer(Messages.CANCEL);
    assertEquals(Promise.State.SUCCEEDED, FirefoxExtensionUtil.ensureFirefoxExtensionInstalled(null).getState());
  }

  /**
   * Writes one UTF-8 text entry and closes it before the next one starts.
   */
  private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(text.getBytes(StandardCharsets.UTF_8));
    zip.closeEntry();
  }
}
