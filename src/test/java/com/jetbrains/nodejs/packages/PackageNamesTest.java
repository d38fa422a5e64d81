/*
 * Checks that the available command draws package names from a gzipped catalogue, and from the
 * registry's full listing once that catalogue is too old. Each test points the host's system
 * folder and both download addresses at a temporary folder and a local server through system
 * properties. The properties are cleared after every test. The first test then empties the
 * catalogue response, so its second query can only be answered from the copy kept under the system
 * folder.
 */
package com.jetbrains.nodejs.packages;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The catalogue of all package names, downloaded from addresses set to a server on 127.0.0.1. */
class PackageNamesTest {
  /**
   * The settings are global system properties, so they are cleared to keep the addresses of one
   * test from reaching the next.
   */
  @AfterEach
  void clearSettings() {
    System.clearProperty("host.system.path");
    System.clearProperty("nodejs.packageNames.url");
    System.clearProperty("nodejs.npmRegistryAll.url");
  }

  @Test
  void availablePackagesComeFromTheCatalogueAndAreCached(@TempDir Path system, @TempDir Path project) throws IOException {
    try (FakeNpmRegistry server = new FakeNpmRegistry()) {
      setAddresses(server, system);
      // A catalogue dated now holds three names; prefix "lodash" keeps lodash and lodash.get and
      // drops left-pad.
      server.serve("/names.gzip", gzip(catalogue(System.currentTimeMillis(), "left-pad", "lodash", "lodash.get")));
      assertEquals("0\nlodash\nlodash.get\n", FakeNpmRegistry.run(project, "packages", "available", "lodash"));
      // The catalogue on the server is now empty, so "left-pad" found below proves the first
      // download was cached.
      server.serve("/names.gzip", new byte[0]);
      assertEquals("0\nleft-pad\n", FakeNpmRegistry.run(project, "packages", "available", "left"));
    }
  }

  @Test
  void anOutdatedCatalogueFallsBackToTheRegistryListing(@TempDir Path system, @TempDir Path project) throws IOException {
    try (FakeNpmRegistry server = new FakeNpmRegistry()) {
      setAddresses(server, system);
      // A catalogue dated eight days back counts as outdated, so the names are taken from the
      // registry listing at /-/all instead.
      server.serve("/names.gzip", gzip(catalogue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8), "old-name")));
      server.serve("/-/all", "{\"_updated\":1,\"express\":{\"name\":\"express\"},\"old-name\":{\"name\":\"old-name\"}}".getBytes(StandardCharsets.UTF_8));
      assertEquals("0\nexpress\n", FakeNpmRegistry.run(project, "packages", "available", "ex"));
    }
  }

  private static void setAddresses(FakeNpmRegistry server, Path system) {
    System.setProperty("host.system.path", system.toString());
    System.setProperty("nodejs.packageNames.url", server.url("/names.gzip"));
    System.setProperty("nodejs.npmRegistryAll.url", server.url("/-/all"));
  }

  private static String catalogue(long generated, String... names) {
    // The timestamp carries its zone offset, e.g. "2024-05-01T10:00:00 +0200", so the age check
    // does not depend on the test machine's zone.
    String updated = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z").format(new Date(generated));
    // For the names "a" and "b" this gives
    // {"_updated":"…","_total_package_count":2,"package_names":["a","b"]}.
    return "{\"_updated\":\"" + updated + "\",\"_total_package_count\":" + names.length + ",\"package_names\":[\""
           + String.join("\",\"", names) + "\"]}";
  }

  private static byte[] gzip(String text) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }
}
