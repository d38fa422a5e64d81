/*
 * Holds two kinds of state for the require() inspection. One is a lock-guarded map from package
 * name to the time its install started: startInstall records a name, finishInstall removes it, and
 * isBeingInstalled reads it while dropping entries older than five minutes. The other is per-file
 * dependency maps parsed from package.json: getForFile reads the top-level dependencies,
 * devDependencies and optionalDependencies objects into a Dependencies holder cached on the PSI
 * file.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonLiteral;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.hash.HashMap;
import com.jetbrains.nodejs.packageJson.PackageJsonFields;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonDocumentDependencies {

  /**
   * Age after which an install entry counts as stale and is ignored: five minutes, that is 300000
   * ms.
   */
  private static final long STALE_INTERVAL = TimeUnit.MINUTES.toMillis(5);

  public static final Key<CachedValue<Dependencies>> PACKAGE_JSON_DEPENDENCIES
    = Key.create("Node.js.package.json.dependencies");

  /**
   * Maps package name to install start time in milliseconds. It is guarded by myLock, since this
   * HashMap is not synchronized itself.
   */
  private final Map<String, Long> myInProgressPackages = new HashMap<String, Long>();

  private final Object myLock = new Object();

  public static PackageJsonDocumentDependencies getInstance() {
    return ServiceManager.getService(PackageJsonDocumentDependencies.class);
  }

  public void startInstall(@NotNull String name) {
    synchronized (myLock) {
      // Starting again for the same name overwrites the timestamp, which restarts the five-minute
      // window.
      myInProgressPackages.put(name, System.currentTimeMillis());
    }
  }

  public void finishInstall(@NotNull String name) {
    synchronized (myLock) {
      myInProgressPackages.remove(name);
    }
  }

  public boolean isBeingInstalled(@NotNull String name) {
    synchronized (myLock) {
      Long ts = myInProgressPackages.get(name);
      if (ts == null) {
        return false;
      }
      // Example: for an install started at t=1000 ms, a query at 301000 ms still returns true,
      // while one at 301001 ms removes the entry and returns false. Stale entries are removed only
      // here, when queried.
      if (System.currentTimeMillis() > ts + STALE_INTERVAL) {
        myInProgressPackages.remove(name);
        return false;
      }
      return true;
    }
  }

  @Nullable
  public Dependencies getForFile(final Project project, @NotNull VirtualFile packageJson) {
    final PsiFile psiFile = PsiManager.getInstance(project).findFile(packageJson);

    // Returns null when package.json has no PSI file or it is invalid. Otherwise the maps come
    // from a value cached on the PSI file under PACKAGE_JSON_DEPENDENCIES.
    if(psiFile == null || !psiFile.isValid()) return null;
    return CachedValuesManager.getManager(project).getCachedValue(psiFile, PACKAGE_JSON_DEPENDENCIES,
      new CachedValueProvider<Dependencies>() {
      @Nullable
      public Result<Dependencies> compute() {
        Dependencies dependencies = new Dependencies();
        fillDependencies(psiFile, dependencies);
        // Passing psiFile as the dependency drops the cached maps whenever that file changes, so
        // edits to package.json are seen on the next lookup.
        return new Result<Dependencies>(dependencies, psiFile);
      }
    }, false);
  }

  private static void fillDependencies(PsiFile psiFile, Dependencies dependencies) {
    JsonFile file = ObjectUtils.tryCast(psiFile, JsonFile.class);
    // A non-JSON file, or one whose first child is not an object, leaves all three maps empty. The
    // inspection then treats every name as missing from package.json.
    if(file == null) return;
    PsiElement[] children = file.getChildren();
    if(children.length == 0) return;
    JsonObject topObject = ObjectUtils.tryCast(children[0], JsonObject.class);
    if(topObject == null) return;

    updateDependenciesProperty(topObject, dependencies.getDependencies(),
                               PackageJsonFields.dependencies.getName());
    updateDependenciesProperty(topObject, dependencies.getDevDependencies(),
                               PackageJsonFields.devDependencies.getName());
    updateDependenciesProperty(topObject, dependencies.getOptionalDependencies(),
                               PackageJsonFields.optionalDependencies.getName());
  }

  private static void updateDependenciesProperty(JsonObject topObject, Map<String, String> dependenciesMap, String name) {
    JsonProperty deps = topObject.findProperty(name);
    if(deps != null) {
      updateDependenciesValues(deps, dependenciesMap);
    }
  }

  private static void updateDependenciesValues(JsonProperty deps, Map<String, String> dependencies) {
    JsonValue value = deps.getValue();
    JsonObject object = ObjectUtils.tryCast(value, JsonObject.class);
    if(object == null) return;
    List<JsonProperty> list = object.getPropertyList();
    for (JsonProperty property: list) {
      JsonValue propertyValue = property.getValue();

      JsonLiteral literal = ObjectUtils.tryCast(propertyValue, JsonLiteral.class);
      // Only quoted-string values are recorded, keyed by the trimmed property name. getText()
      // keeps the quotes, so "lodash": "^4.0.0" stores the version with its quotation marks, and a
      // later duplicate key overwrites an earlier one.
      if ((literal != null && literal.isQuotedString())){
        dependencies.put(property.getName().trim(), literal.getText());
      }
    }
  }

  /**
   * The getters return the live maps, so fillDependencies fills them in place and callers read
   * them without copying.
   */
  public static class Dependencies {
    private final Map<String, String> myDependencies = new HashMap<String, String>();
    private final Map<String, String> myDevDependencies = new HashMap<String, String>();
    private final Map<String, String> myOptionalDependencies = new HashMap<String, String>();

    public Map<String, String> getDependencies() {
      return myDependencies;
    }

    public Map<String, String> getDevDependencies() {
      return myDevDependencies;
    }

    public Map<String, String> getOptionalDependencies() {
      return myOptionalDependencies;
    }
  }
}
