// Stands in for the host IDE's API: local folders mapped to remote ones; a path maps through the longest local folder that holds it.
package com.intellij.util;

import java.util.ArrayList;
import java.util.List;

public class PathMappingSettings extends AbstractPathMapper {
  private final List<PathMapping> myPathMappings = new ArrayList<>();

  public PathMappingSettings() {
  }

  public PathMappingSettings(List<PathMapping> mappings) {
    myPathMappings.addAll(mappings);
  }

  public List<PathMapping> getPathMappings() {
    return myPathMappings;
  }

  public void add(PathMapping mapping) {
    myPathMappings.add(mapping);
  }

  public void addAll(List<PathMapping> mappings) {
    myPathMappings.addAll(mappings);
  }

  public void addMappingCheckUnique(String local, String remote) {
    for (PathMapping mapping : myPathMappings) {
      if (mapping.getLocalRoot().equals(norm(local)) && mapping.getRemoteRoot().equals(norm(remote))) {
        return;
      }
    }
    add(new PathMapping(local, remote));
  }

  @Override
  public boolean isEmpty() {
    return myPathMappings.isEmpty();
  }

  @Override
  public boolean canReplaceLocal(String localPath) {
    return find(localPath) != null;
  }

  @Override
  public String convertToRemote(String localPath) {
    PathMapping mapping = find(localPath);
    if (mapping == null) {
      return localPath;
    }
    String rest = norm(localPath).substring(mapping.getLocalRoot().length());
    String remote = mapping.getRemoteRoot();
    return rest.isEmpty() ? remote : (remote.endsWith("/") ? remote + rest.substring(1) : remote + rest);
  }

  private PathMapping find(String localPath) {
    String path = norm(localPath);
    PathMapping best = null;
    for (PathMapping mapping : myPathMappings) {
      String root = mapping.getLocalRoot();
      if (!root.isEmpty() && (path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/"))
          && (best == null || root.length() > best.getLocalRoot().length())) {
        best = mapping;
      }
    }
    return best;
  }

  private static String norm(String path) {
    String result = path == null ? "" : path.replace('\\', '/');
    return result.length() > 1 && result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
  }

  @Override
  public String toString() {
    return myPathMappings.toString();
  }

  public static class PathMapping {
    private final String myLocalRoot;
    private final String myRemoteRoot;

    public PathMapping(String localRoot, String remoteRoot) {
      myLocalRoot = norm(localRoot);
      myRemoteRoot = norm(remoteRoot);
    }

    public String getLocalRoot() {
      return myLocalRoot;
    }

    public String getRemoteRoot() {
      return myRemoteRoot;
    }

    @Override
    public String toString() {
      return myLocalRoot + "=" + myRemoteRoot;
    }
  }
}
