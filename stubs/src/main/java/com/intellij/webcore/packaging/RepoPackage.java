// Stands in for the host IDE's API: a package available from a repository.
package com.intellij.webcore.packaging;

public class RepoPackage {
  private final String myName;
  private final String myRepoUrl;
  private final String myLatestVersion;

  public RepoPackage(String name, String repoUrl) {
    this(name, repoUrl, null);
  }

  public RepoPackage(String name, String repoUrl, String latestVersion) {
    myName = name;
    myRepoUrl = repoUrl;
    myLatestVersion = latestVersion;
  }

  public String getName() {
    return myName;
  }

  public String getRepoUrl() {
    return myRepoUrl;
  }

  public String getLatestVersion() {
    return myLatestVersion;
  }
}
