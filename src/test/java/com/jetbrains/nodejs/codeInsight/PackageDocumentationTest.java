/*
 * Each test starts a fake npm registry and points the nodejs.npm.registry.url property at it. It
 * then opens a project and lays out an installed package by hand with installed. The documentation
 * provider registered for a language is looked up in the plugin descriptor and queried. Registry
 * data arrives in the background, so waitForDistTags polls the registry service cache before the
 * next query. clearSettings removes both system properties after each test so later tests don't
 * inherit them.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.documentation.ExternalDocumentationProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.nodejs.packages.FakeNpmRegistry;
import com.jetbrains.nodejs.packages.NpmRegistryService;
import host.HostProject;
import host.Launcher;
import host.PluginDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.jetbrains.nodejs.codeInsight.JsTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The documentation of a required package and of a package.json dependency, from the installed package, the registry and npm info. */
class PackageDocumentationTest {
  @AfterEach
  void clearSettings() {
    System.clearProperty("nodejs.npm.registry.url");
    System.clearProperty("host.system.path");
  }

  @Test
  void requiredPackageIsDocumentedFromItsFolderAndTheRegistry(@TempDir Path folder) throws Exception {
    try (FakeNpmRegistry registry = new FakeNpmRegistry()) {
      registry.publish("doc-pkg", List.of("1.0.0", "2.0.0"), folder.resolve("packs"), "", Map.of());
      System.setProperty("nodejs.npm.registry.url", registry.url(""));
      HostProject project = Launcher.openProject(folder.resolve("app"));
      installed(folder.resolve("app"), "doc-pkg");
      PsiFile file = parsed(project, write(folder.resolve("app/main.js"), "var d = require('doc-pkg');\n"), var("d", require("'doc-pkg'")));
      // The offset lies inside the string, just after its first letter d, so the element found
      // belongs to the require literal.
      PsiElement literal = file.findElementAt("var d = require('d".length());
      PsiElement resolved = literal.getReferences()[0].resolve();
      DocumentationProvider provider = provider("JavaScript");

      // Before the dist tags are cached, the latest version reads loading....
      assertTrue(provider.getQuickNavigateInfo(resolved, literal).contains("Latest version: loading..."));
      waitForDistTags("doc-pkg");
      String quickInfo = provider.getQuickNavigateInfo(resolved, literal);
      // The name, the latest version 2.0.0 from the registry, and the description from the
      // installed package.json all appear together.
      assertTrue(quickInfo.contains("<b>doc-pkg</b>") && quickInfo.contains("Latest version: 2.0.0") && quickInfo.contains("Does things"), quickInfo);

      String doc = provider.generateDoc(resolved, literal);
      // The full doc adds the installed version 1.0.0 and the README rendered as HTML with
      // emphasis. The README's first-level heading, which is just the package name, is left out.
      assertTrue(doc.contains("Installed version: 1.0.0") && doc.contains("Use it <em>well</em>.") && !doc.contains("<h1>"), doc);
    }
  }

  @Test
  void packageJsonDependencyIsDocumentedFromTheInstalledPackageOrNpmInfo(@TempDir Path folder) throws Exception {
    try (FakeNpmRegistry registry = new FakeNpmRegistry()) {
      registry.publish("remote-pkg", List.of("3.1.0"), folder.resolve("packs"), "", Map.of());
      registry.publish("local-pkg", List.of("1.0.0", "1.5.0"), folder.resolve("packs"), "", Map.of());
      System.setProperty("nodejs.npm.registry.url", registry.url(""));
      System.setProperty("host.system.path", folder.resolve("system").toString());
      HostProject project = Launcher.openProject(folder.resolve("app"));
      installed(folder.resolve("app"), "local-pkg");
      JsonFile packageJson = (JsonFile)PsiManager.getInstance(project).findFile(
        write(folder.resolve("app/package.json"), "{\"name\": \"app\", \"dependencies\": {\"local-pkg\": \"^1.0.0\", \"remote-pkg\": \"^3.0.0\"}}"));
      JsonObject top = (JsonObject)packageJson.getTopLevelValue();
      JsonObject dependencies = (JsonObject)top.findProperty("dependencies").getValue();
      PsiElement local = dependencies.findProperty("local-pkg").getNameElement();
      PsiElement remote = dependencies.findProperty("remote-pkg").getNameElement();
      DocumentationProvider provider = provider("JSON");

      // Properties other than dependencies, such as name, get a fixed description of the field
      // rather than package data.
      assertEquals("The name of the package: lowercase, one word, with dashes or dots allowed; with \"version\" it identifies the package.",
                   provider.getQuickNavigateInfo(null, top.findProperty("name").getNameElement()));
      // The first result is discarded. The test then waits for the dist tags and asks again.
      provider.getQuickNavigateInfo(null, local);
      waitForDistTags("local-pkg");
      String localInfo = provider.getQuickNavigateInfo(null, local);
      assertTrue(localInfo.contains("<b>local-pkg</b>") && localInfo.contains("Does things") && localInfo.contains("Latest version: 1.5.0"), localInfo);

      // remote-pkg is not installed, so quick info has nothing until its external documentation
      // has been fetched.
      assertNull(provider.getQuickNavigateInfo(null, remote));
      List<String> urls = provider.getUrlFor(null, remote);
      // The only URL is the package's page on npmjs.com.
      assertEquals(List.of("https://www.npmjs.com/package/remote-pkg"), urls);
      // remote-pkg is not installed, so its description, A package for tests, can only come from
      // the fake registry.
      String remoteDoc = ((ExternalDocumentationProvider)provider).fetchExternalDocumentation(project, remote, urls);
      assertTrue(remoteDoc.contains("<b>remote-pkg</b>") && remoteDoc.contains("A package for tests"), remoteDoc);
      // Quick info now carries the fetched description, so the fetched data is kept after the
      // call.
      assertTrue(provider.getQuickNavigateInfo(null, remote).contains("A package for tests"));
    }
  }

  /** The package as npm installs it in node_modules of the folder: its package.json (version 1.0.0), its main file and its README. */
  private static void installed(Path dir, String name) throws Exception {
    // The description Does things and the README text are what the documentation assertions look
    // for.
    write(dir.resolve("node_modules/" + name + "/package.json"),
          "{\"name\": \"" + name + "\", \"version\": \"1.0.0\", \"description\": \"Does things\", \"main\": \"index.js\"}");
    write(dir.resolve("node_modules/" + name + "/index.js"), "module.exports = 1;");
    write(dir.resolve("node_modules/" + name + "/README.md"), "# " + name + "\n\nUse it *well*.\n");
  }

  private static DocumentationProvider provider(String language) {
    // Finds the documentationProvider extension registered for the language and creates an
    // instance of its class by name.
    return PluginDescriptor.newInstance(PluginDescriptor.getInstance().find("com.intellij.lang.documentationProvider", "language", language).className(), null);
  }

  private static void waitForDistTags(String name) throws InterruptedException {
    // Polls every 50 ms at most 100 times, about five seconds. If the tags never arrive it returns
    // quietly, and the next assertion fails instead.
    for (int i = 0; i < 100 && NpmRegistryService.getInstance().getCachedPackageDistTags(name) == null; i++) {
      Thread.sleep(50);
    }
  }
}
