// Stands in for the host IDE's API: a semantic version major.minor.patch.
package com.intellij.util.text;

public class SemVer {
  private final String myRawVersion;
  private final int myMajor;
  private final int myMinor;
  private final int myPatch;

  public SemVer(String rawVersion, int major, int minor, int patch) {
    myRawVersion = rawVersion;
    myMajor = major;
    myMinor = minor;
    myPatch = patch;
  }

  public static SemVer parseFromText(String text) {
    if (text == null) {
      return null;
    }
    String[] parts = text.trim().replaceFirst("^v", "").split("[.-]", 4);
    if (parts.length < 3) {
      return null;
    }
    try {
      return new SemVer(text, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  public String getParsedVersion() {
    return myMajor + "." + myMinor + "." + myPatch;
  }

  @Override
  public String toString() {
    return myRawVersion;
  }
}
