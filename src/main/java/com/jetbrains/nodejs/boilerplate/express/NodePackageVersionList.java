/*
 * Turns the version strings of npm package info into NodePackageVersion objects and flags the one
 * equal to the package's latest version. The private constructor then copies the list, sorts it
 * newest first and freezes it. Callers only read the result through getVersionsInDecreasingOrder.
 */
package com.jetbrains.nodejs.boilerplate.express;

import com.google.common.collect.ImmutableList;
import com.jetbrains.nodejs.packages.NodePackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The versions of a package, newest first; the package's latest version is the one selected by default.
 */
public class NodePackageVersionList {
  /**
   * Shared instance with no versions; its list can't be changed, so one instance serves every
   * caller.
   */
  public static final NodePackageVersionList EMPTY = new NodePackageVersionList(Collections.emptyList());

  private final ImmutableList<NodePackageVersion> myVersionsInDecreasingOrder;

  private NodePackageVersionList(@NotNull List<NodePackageVersion> versions) {
    List<NodePackageVersion> sorted = new ArrayList<>(versions);
    // The caller's list is left untouched. reverseOrder uses NodePackageVersion's natural
    // ordering, so the greatest version by that ordering comes first.
    sorted.sort(Collections.reverseOrder());
    myVersionsInDecreasingOrder = ImmutableList.copyOf(sorted);
  }

  @NotNull
  public static NodePackageVersionList create(@NotNull NodePackageInfo info) {
    return create(info.getVersions(), info.getLatestVersion());
  }

  @NotNull
  private static NodePackageVersionList create(@NotNull List<String> rawVersions, @Nullable String defaultVersion) {
    List<NodePackageVersion> versions = new ArrayList<>(rawVersions.size());
    for (String rawVersion : rawVersions) {
      NodePackageVersion version = NodePackageVersion.createFromRawVersion(rawVersion);
      // Exact string match: only a raw version equal to the latest one is flagged. With a null
      // latest version none is flagged, and duplicate raw versions equal to it would all be
      // flagged.
      version.setSelectedByDefault(rawVersion.equals(defaultVersion));
      versions.add(version);
    }
    return new NodePackageVersionList(versions);
  }

  @NotNull
  public ImmutableList<NodePackageVersion> getVersionsInDecreasingOrder() {
    return myVersionsInDecreasingOrder;
  }
}
