// Stands in for the host IDE's API: a semantic version such as 20.11.1.
package com.intellij.util.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SemVer implements Comparable<SemVer> {
  private static final Pattern PATTERN = Pattern.compile("v?(\\d+)\\.(\\d+)\\.(\\d+)(?:[-+].*)?");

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
    Matcher matcher = PATTERN.matcher(text.trim());
    if (!matcher.matches()) {
      return null;
    }
    return new SemVer(text.trim(), Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
  }

  public String getRawVersion() {
    return myRawVersion;
  }

  public int getMajor() {
    return myMajor;
  }

  public int getMinor() {
    return myMinor;
  }

  public int getPatch() {
    return myPatch;
  }

  public String getParsedVersion() {
    return myMajor + "." + myMinor + "." + myPatch;
  }

  public boolean isGreaterOrEqualThan(int major, int minor, int patch) {
    return compareTo(new SemVer("", major, minor, patch)) >= 0;
  }

  @Override
  public int compareTo(SemVer other) {
    if (myMajor != other.myMajor) {
      return Integer.compare(myMajor, other.myMajor);
    }
    if (myMinor != other.myMinor) {
      return Integer.compare(myMinor, other.myMinor);
    }
    // Any pre-release or build suffix is matched but dropped, so 1.2.3-beta compares equal to
    // 1.2.3, unlike the IDE's SemVer, which keeps the pre-release part and orders a pre-release
    // before its release.
    return Integer.compare(myPatch, other.myPatch);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SemVer other && compareTo(other) == 0;
  }

  @Override
  public int hashCode() {
    return (myMajor * 31 + myMinor) * 31 + myPatch;
  }

  @Override
  public String toString() {
    return myRawVersion;
  }
}
