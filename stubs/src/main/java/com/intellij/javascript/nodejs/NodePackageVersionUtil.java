// Stands in for the host IDE's API: compares npm package versions part by part, a pre-release before its release.
package com.intellij.javascript.nodejs;

public final class NodePackageVersionUtil {
  private NodePackageVersionUtil() {
  }

  public static int comparePackageVersions(String version1, String version2) {
    String[] main1 = version1.split("-", 2);
    String[] main2 = version2.split("-", 2);
    String[] parts1 = main1[0].split("\\.");
    String[] parts2 = main2[0].split("\\.");
    for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
      int result = comparePart(i < parts1.length ? parts1[i] : "0", i < parts2.length ? parts2[i] : "0");
      if (result != 0) {
        return result;
      }
    }
    if (main1.length != main2.length) {
      return main1.length == 1 ? 1 : -1;
    }
    return main1.length == 1 ? 0 : main1[1].compareTo(main2[1]);
  }

  private static int comparePart(String part1, String part2) {
    try {
      return Long.compare(Long.parseLong(part1), Long.parseLong(part2));
    }
    catch (NumberFormatException e) {
      return part1.compareTo(part2);
    }
  }
}
