package com.jetbrains.nodejs.packages;

import com.intellij.webcore.packaging.InstalledPackage;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * An npm package installed in a node_modules folder, of the project or the global one.
 */
public class NodeInstalledPackage extends InstalledPackage {
  private final File mySourceRootDir;
  private final boolean myGlobal;

  /**
   * The version may be null, as when package.json gives no usable "version"; global marks a
   * package from npm's global folder.
   */
  public NodeInstalledPackage(@NotNull String name, String version, @NotNull File sourceRootDir, boolean global) {
    super(name, version);
    mySourceRootDir = sourceRootDir;
    myGlobal = global;
  }

  /** The package's own folder, e.g. /p/node_modules/foo. */
  @NotNull
  public File getSourceRootDir() {
    return mySourceRootDir;
  }

  public boolean isGlobal() {
    return myGlobal;
  }
}
