/*
 * Looks up top-level package.json fields by name in a table of descriptions, loaded once from a
 * UTF-8 properties resource beside the class. A name that has a description yields a new
 * PackageJsonEntry, and any other name yields null.
 */
package com.jetbrains.nodejs.packageJson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The top-level fields of package.json, with their descriptions from PackageJsonEntries.properties.
 */
public class PackageJsonEntries {
  /**
   * The static block fills this once, before any lookup; after that it is only read.
   */
  private static final Properties DESCRIPTIONS = new Properties();

  static {
    try (InputStream stream = PackageJsonEntries.class.getResourceAsStream("PackageJsonEntries.properties")) {
      DESCRIPTIONS.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      // A failed read makes class initialization fail, so findEntryByName never runs against a
      // half-filled table.
      throw new UncheckedIOException(e);
    }
  }

  private PackageJsonEntries() {
  }

  @Nullable
  public static PackageJsonEntry findEntryByName(@NotNull String name) {
    String description = DESCRIPTIONS.getProperty(name);
    return description != null ? new PackageJsonEntry(name, description) : null;
  }
}
