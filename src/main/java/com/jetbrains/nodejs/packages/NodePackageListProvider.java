/*
 * Contract for fetching every remote package name, failing with IOException.
 */
package com.jetbrains.nodejs.packages;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface NodePackageListProvider {
  @NotNull
  List<String> listAllRemotePackageNames() throws IOException;
}
