// Stands in for the host IDE's API: what the packages panel asks of a language's package manager.
package com.intellij.webcore.packaging;

import com.intellij.util.CatchingConsumer;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public abstract class PackageManagementService {
  public abstract List<RepoPackage> getAllPackages() throws IOException;

  public abstract List<RepoPackage> reloadAllPackages() throws IOException;

  public abstract Collection<InstalledPackage> getInstalledPackages() throws IOException;

  public abstract void installPackage(RepoPackage repoPackage, String version, boolean forceUpgrade, String extraOptions,
                                      Listener listener, boolean installToUser);

  public abstract void uninstallPackages(List<InstalledPackage> installedPackages, Listener listener);

  public abstract void fetchPackageVersions(String packageName, CatchingConsumer<List<String>, Exception> consumer);

  public abstract void fetchPackageDetails(String packageName, CatchingConsumer<String, Exception> consumer);

  public int compareVersions(String version1, String version2) {
    // This stub compares versions as plain strings, so "1.10" sorts before "1.9"; the platform's
    // default compares version parts numerically.
    return version1.compareTo(version2);
  }

  public interface Listener {
    void operationStarted(String packageName);

    void operationFinished(String packageName, ErrorDescription errorDescription);
  }

  public static class ErrorDescription {
    private final String myMessage;

    public ErrorDescription(String message) {
      myMessage = message;
    }

    /** Null for no message: the operation went well. */
    public static ErrorDescription fromMessage(String message) {
      return message == null ? null : new ErrorDescription(message);
    }

    public String getMessage() {
      return myMessage;
    }
  }
}
