package com.jetbrains.nodejs.boilerplate.express;

import org.jetbrains.annotations.Nullable;

/**
 * Told when the version selected in a NodePackageVersionView changes; null when none is selected.
 */
public interface NodePackageVersionListener {
  void onVersionSelected(@Nullable NodePackageVersion selectedVersion);
}
