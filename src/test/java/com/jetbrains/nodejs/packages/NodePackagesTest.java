/*
 * Exercises the packages commands of the launcher against FakeNpmRegistry, comparing the exit code
 * and the printed lines. The first test walks one package through install, list, the latest check,
 * upgrade and uninstall, with each step depending on the state the one before left in the project.
 * The others check the order of versions from npm info and how a failed install is reported. The
 * last test calls the package-info parser directly, without the launcher.
 */
package com.jetbrains.nodejs.packages;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The packages panel's service, through the launcher, on a registry on 127.0.0.1. */
class NodePackagesTest {
  @Test
  void installShowLatestUpgradeAndUninstall(@TempDir Path project, @TempDir Path packs) throws Exception {
    try (FakeNpmRegistry registry = new FakeNpmRegistry()) {
      registry.publish("test-pkg", List.of("1.0.0", "2.0.0"), packs);
      // Installs the older of the two published versions, so the later latest and upgrade checks
      // have a newer 2.0.0 to find.
      assertEquals("0\nstarted: test-pkg\nfinished\n", FakeNpmRegistry.run(project, "packages", "install", "test-pkg", "1.0.0"));
      assertTrue(FakeNpmRegistry.run(project, "packages", "list").startsWith("0\ntest-pkg 1.0.0\n"));
      // The installed version comes from the project, and the latest one from the dist-tag the
      // registry serves, which publish set to 2.0.0.
      assertEquals("0\ntest-pkg 1.0.0, latest 2.0.0\n", FakeNpmRegistry.run(project, "packages", "latest", "test-pkg"));
      assertEquals("0\nstarted: test-pkg\nfinished\n", FakeNpmRegistry.run(project, "packages", "upgrade", "test-pkg"));
      assertTrue(FakeNpmRegistry.run(project, "packages", "list").startsWith("0\ntest-pkg 2.0.0\n"));
      // npm warns on stderr of a project setting it does not know, and still uninstalls
      Files.writeString(project.resolve(".npmrc"), "left-over-setting=1\n");
      assertEquals("0\nstarted: test-pkg\nfinished\n", FakeNpmRegistry.run(project, "packages", "uninstall", "test-pkg"));
      assertFalse(FakeNpmRegistry.run(project, "packages", "list").contains("test-pkg"));
    }
  }

  @Test
  void npmInfoGivesVersionsNewestFirst(@TempDir Path project, @TempDir Path packs) throws Exception {
    try (FakeNpmRegistry registry = new FakeNpmRegistry()) {
      registry.publish("info-pkg", List.of("0.1.0", "0.2.0", "1.0.0"), packs);
      // Versions were published oldest first and come back in the reverse order, newest first, on
      // one line.
      assertEquals("0\n1.0.0 0.2.0 0.1.0\n", FakeNpmRegistry.run(project, "packages", "versions", "info-pkg"));
    }
  }

  @Test
  void installOfAMissingPackageReportsNpmsError(@TempDir Path project) throws Exception {
    try (FakeNpmRegistry ignored = new FakeNpmRegistry()) {
      String output = FakeNpmRegistry.run(project, "packages", "install", "no-such-pkg");
      // On failure the command exits with 1 and prints "failed: " with nothing after it on that
      // line; npm's exit code shows up later in the output.
      assertTrue(output.startsWith("1\nstarted: no-such-pkg\nfailed: \n"), output);
      assertTrue(output.contains("Exit code: 1"), output);
    }
  }

  @Test
  void gitRepositoryUrlsBecomeBrowsableAndANamelessInfoIsNone() throws Exception {
    // A git SSH address in repository.url must come out in the HTML description as a browsable
    // http link, without the user prefix and the .git suffix.
    NodePackageInfo info = NodePackageUtil.parsePackageInfo(
      "{\"name\":\"a\",\"repository\":{\"type\":\"git\",\"url\":\"git@github.com:user/a.git\"},\"dist-tags\":{\"latest\":\"1.0.0\"}}");
    assertTrue(info.formatHtmlDescription().contains("href=\"http://github.com/user/a\""), info.formatHtmlDescription());
    // A document without a name yields null instead of an info object.
    assertNull(NodePackageUtil.parsePackageInfo("{\"versions\":[\"1.0.0\"]}"));
  }
}
