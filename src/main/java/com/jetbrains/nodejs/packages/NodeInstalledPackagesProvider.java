/*
 * Scans node_modules folders for installed npm packages. It covers the project's own folder when a
 * project folder is given, and the global folder reported by running npm root -g. Each subfolder
 * that has a package.json becomes a NodeInstalledPackage, and folders starting with @ are opened
 * one level deeper as scopes. Names and versions come from the package.json, with the folder name
 * as the fallback name. Project packages come first in the result, global ones after.
 */
package com.jetbrains.nodejs.packages;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.nodejs.util.CommandLineUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists the packages installed in a project's node_modules and in the global node_modules of its npm
 * (`npm root -g`), reading each package's package.json.
 */
public class NodeInstalledPackagesProvider {
  private static final Logger LOG = Logger.getInstance(NodeInstalledPackagesProvider.class);
  /**
   * There is one shared instance, and it has no fields of its own to change.
   */
  private static final NodeInstalledPackagesProvider INSTANCE = new NodeInstalledPackagesProvider();

  @NotNull
  public static NodeInstalledPackagesProvider getInstance() {
    return INSTANCE;
  }

  /** The project's packages (none when the folder is null) followed by the global ones. */
  @NotNull
  public Collection<NodeInstalledPackage> listInstalledPackages(@Nullable File projectDir, @NotNull NodeSettings settings) {
    List<NodeInstalledPackage> result = new ArrayList<>();
    if (projectDir != null) {
      addPackages(new File(projectDir, "node_modules"), false, result);
    }
    File globalDir = findGlobalNodeModules(settings);
    if (globalDir != null) {
      addPackages(globalDir, true, result);
    }
    return result;
  }

  private static void addPackages(@NotNull File nodeModules, boolean global, @NotNull List<NodeInstalledPackage> result) {
    // The result is null when the folder is missing or not a directory, so a project without
    // node_modules adds nothing.
    File[] children = nodeModules.listFiles(File::isDirectory);
    if (children == null) {
      return;
    }
    for (File child : children) {
      // A scope folder such as @types holds the packages themselves, so its subfolder node is
      // named @types/node.
      if (child.getName().startsWith("@")) {
        File[] scoped = child.listFiles(File::isDirectory);
        for (File packageDir : scoped == null ? new File[0] : scoped) {
          addPackage(packageDir, child.getName() + "/" + packageDir.getName(), global, result);
        }
      }
      else if (!child.getName().startsWith(".")) {
        addPackage(child, child.getName(), global, result);
      }
    }
  }

  private static void addPackage(@NotNull File dir, @NotNull String dirName, boolean global, @NotNull List<NodeInstalledPackage> result) {
    File packageJson = new File(dir, "package.json");
    // A folder without a package.json is not listed as a package.
    if (!packageJson.isFile()) {
      return;
    }
    String name = dirName;
    String version = null;
    try {
      JsonObject json = JsonParser.parseString(Files.readString(packageJson.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
      name = stringOr(json.get("name"), dirName);
      version = stringOr(json.get("version"), null);
    }
    catch (IOException | RuntimeException e) {
      LOG.warn("Cannot read " + packageJson.getPath(), e);
    }
    result.add(new NodeInstalledPackage(name, version, dir, global));
  }

  private static String stringOr(@Nullable JsonElement element, String defaultValue) {
    // A missing key, a JSON null, an object or an array gives the default. A primitive is returned
    // as a string, so the number 1 becomes "1".
    return element != null && element.isJsonPrimitive() ? element.getAsString() : defaultValue;
  }

  @Nullable
  private static File findGlobalNodeModules(@NotNull NodeSettings settings) {
    String npmPath = settings.getGuessedNpmExePath();
    if (npmPath == null) {
      return null;
    }
    try {
      // The command runs from the temp folder, so no project folder serves as its working
      // directory.
      File workingDir = new File(System.getProperty("java.io.tmpdir"));
      List<String> lines = CommandLineUtil.executeAndGetStdout(CommandLineUtil.createNpmCommandLine(
        workingDir, new File(settings.getInterpreterPath()), new File(npmPath), List.of("root", "-g")));
      // Only the first output line is used, trimmed. No output means there is no global folder to
      // scan.
      return lines.isEmpty() ? null : new File(lines.get(0).trim());
    }
    catch (ExecutionException e) {
      LOG.warn("Cannot find the global node_modules", e);
      return null;
    }
  }
}
