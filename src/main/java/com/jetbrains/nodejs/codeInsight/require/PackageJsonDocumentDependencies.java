/*
 * Reads the dependency names and version strings from a package.json file and caches them per
 * file, and separately tracks which package names are currently being installed. getForFile
 * resolves the PSI file and asks CachedValuesManager for the value stored under
 * PACKAGE_JSON_DEPENDENCIES. When nothing is cached, a fresh Dependencies is filled by
 * fillDependencies, which goes from the top-level object to the three dependency sections and then
 * to each entry. startInstall, finishInstall and isBeingInstalled share one timestamp map guarded
 * by myLock, and entries in it expire on their own after STALE_INTERVAL.
 */
package com.jetbrains.nodejs.codeInsight.require;

import com.intellij.javascript.nodejs.PackageJsonField;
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

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonDocumentDependencies {

  /**
   * Five minutes, i.e. 300000 ms; an install entry older than this is treated as finished even if
   * finishInstall was never called.
   */
  private static final long STALE_INTERVAL = TimeUnit.MINUTES.toMillis(5);

  /**
   * Key under which the parsed Dependencies is cached on the package.json PSI file.
   */
  public static final Key<CachedValue<Dependencies>> PACKAGE_JSON_DEPENDENCIES = Key.create("Node.js.package.json.dependencies");
  /**
   * Maps a package name to the System.currentTimeMillis() value recorded by startInstall; it is
   * read and written only inside synchronized (myLock).
   */
  private final Map<String, Long> myInProgressPackages = new HashMap<String, Long>();

  private final Object myLock = new Object();

  public static PackageJsonDocumentDependencies getInstance() {
    return ServiceManager.getService(PackageJsonDocumentDependencies.class);
  }

  /**
   * Calling this again for the same name replaces the stored timestamp, restarting the five-minute
   * window.
   */
  public void startInstall(@NotNull String name) {
    synchronized (myLock) {
      myInProgressPackages.put(name, System.currentTimeMillis());
    }
  }

  public void finishInstall(@NotNull String name) {
    synchronized (myLock) {
      myInProgressPackages.remove(name);
    }
  }

  /**
   * Also evicts stale entries as a side effect. Example: started at t=1000, queried at 301001
   * gives 301001 > 1000 + 300000, so the entry is removed and false is returned; a query at
   * exactly 301000 still returns true.
   */
  public boolean isBeingInstalled(@NotNull String name) {
    synchronized (myLock) {
      Long ts = myInProgressPackages.get(name);
      if (ts == null) {
        return false;
      }
      if (System.currentTimeMillis() > ts + STALE_INTERVAL) {
        myInProgressPackages.remove(name);
        return false;
      }
    }
    return true;
  }


  @Nullable
  public Dependencies getForFile(Project project, @NotNull final VirtualFile packageJson) {
    final PsiFile psiFile = PsiManager.getInstance(project).findFile(packageJson);
    if (psiFile == null) return null;
    // The Result names psiFile as its dependency, so the cached Dependencies is dropped and
    // rebuilt after the package.json PSI changes.
    return CachedValuesManager.getManager(project).getCachedValue(
      psiFile, PACKAGE_JSON_DEPENDENCIES, new CachedValueProvider<Dependencies>() {
        @Nullable
        @Override
        public Result<Dependencies> compute() {
          Dependencies dependencies = new Dependencies();
          fillDependencies(psiFile, dependencies);
          return new Result<Dependencies>(dependencies, psiFile);
        }
      }, false);
  }


  /**
   * Leaves the maps empty when the PSI is not a valid JsonFile or its first child is not an
   * object; only that first child is inspected.
   */
  private static void fillDependencies(PsiFile psiFile, Dependencies dependencies) {
    JsonFile file = ObjectUtils.tryCast(psiFile, JsonFile.class);
    if (file == null || !file.isValid()) return;
    final PsiElement[] children = file.getChildren();
    if (children.length == 0) return;
    JsonObject topObject = ObjectUtils.tryCast(children[0], JsonObject.class);
    if (topObject == null) return;
    updateDependenciesProperty(topObject, dependencies.getDependencies(), PackageJsonField.dependencies.getName());
    updateDependenciesProperty(topObject, dependencies.getDevDependencies(), PackageJsonField.devDependencies.getName());
    updateDependenciesProperty(topObject, dependencies.getOptionalDependencies(), PackageJsonField.optionalDependencies.getName());
  }

  /**
   * A missing section leaves its map unchanged, so an empty map means either an absent or an empty
   * section.
   */
  private static void updateDependenciesProperty(JsonObject topObject,
                                                 Map<String, String> dependenciesMap,
                                                 String name) {
    final JsonProperty deps = topObject.findProperty(name);
    if (deps != null) {
      updateDependenciesValues(deps, dependenciesMap);
    }
  }

  /**
   * Only values that are quoted string literals are recorded; numbers, objects and other literals
   * are skipped. getText returns the literal's source text, so "lodash": "^4.0.0" stores lodash ->
   * "\"^4.0.0\"" with the quotes kept. Names are trimmed, and a repeated name overwrites the
   * earlier entry.
   */
  private static void updateDependenciesValues(JsonProperty deps, Map<String, String> dependencies) {
    final JsonValue value = deps.getValue();
    final JsonObject object = ObjectUtils.tryCast(value, JsonObject.class);
    if (object == null) {
      return;
    }
    List<JsonProperty> list = object.getPropertyList();
    for (JsonProperty property : list) {
      JsonValue propertyValue = property.getValue();
      JsonLiteral literal = ObjectUtils.tryCast(propertyValue, JsonLiteral.class);
      if (literal == null || !literal.isQuotedString()) {
        continue;
      }
      dependencies.put(property.getName().trim(), literal.getText());
    }
  }

  /**
   * Holds one name-to-version map per section; the getters return the live maps, which
   * fillDependencies writes into directly.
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
