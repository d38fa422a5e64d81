// Stands in for the host IDE's API: a tag of a GitHub repository and its zip archive.
package com.intellij.platform.templates.github;

public class GithubTagInfo {
  private final String myName;
  private final String myZipballUrl;

  public GithubTagInfo(String name, String zipballUrl) {
    myName = name;
    myZipballUrl = zipballUrl;
  }

  public String getName() {
    return myName;
  }

  public String getZipballUrl() {
    return myZipballUrl;
  }
}
