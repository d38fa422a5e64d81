/*
 * Supplies editor documentation for package.json files. It covers known top-level keys and
 * dependency entries. Top-level keys get short and full descriptions from PackageJsonEntries.
 * Dependency entries get quick info, an npmjs.com URL and external docs. For a dependency, the
 * code first looks for the package in the node_modules next to the containing package.json and
 * builds docs from that directory. If the package is not installed, it uses package info from the
 * cache, or, for external docs only, info loaded through the project's local Node.js interpreter.
 * The package name reaches fetchExternalDocumentation through the URL that getUrlFor built, and
 * toPackageName strips the prefix back off. The public entry points work on originalElement rather
 * than the resolved element.
 */
package com.jetbrains.nodejs.packageJson;

import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.documentation.ExternalDocumentationProvider;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.ui.HintHint;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.nodejs.packages.NodePackageInfo;
import com.jetbrains.nodejs.packages.NodePackageUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonDocumentationProvider implements DocumentationProvider, ExternalDocumentationProvider {

  /**
   * doGetUrlFor builds links with this prefix and toPackageName parses them back, so both depend
   * on it staying the same.
   */
  private static final String URL_PREFIX = "https://www.npmjs.com/package/";

  //region DocumentationProvider implementation

  @Nullable
  @Override
  public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
    return originalElement != null ? doGetQuickNavigateInfo(originalElement) : null;
  }

  @Nullable
  private static String doGetQuickNavigateInfo(@NotNull PsiElement element) {
    final JsonProperty parentProperty = PackageJsonUtil.findContainingProperty(element);
    if (parentProperty != null) {
      // A known top-level key answers first. Unknown top-level keys fall through to the dependency
      // check below.
      if (PackageJsonUtil.isTopLevelProperty(parentProperty)) {
        PackageJsonEntry entry = PackageJsonEntries.findEntryByName(parentProperty.getName());
        if (entry != null) {
          return entry.getShortDescription();
        }
      }
      if (PackageJsonUtil.isPackageDependencyProperty(parentProperty)) {
        final String childPackageName = parentProperty.getName();
        VirtualFile childPackageDir = findInstalledPackageDir(parentProperty, childPackageName);
        // When the package is installed, its directory is the only source. A null doc returns null
        // without trying the cache.
        if (childPackageDir != null) {
          NodeJsPackageDocumentation doc = NodeJsPackageDocUtil.createByPackageDir(childPackageDir, false);
          if (doc != null) {
            return doc.getQuickInfoHtml();
          }
        }
        else {
          // Only cached info is consulted here; no interpreter is started, unlike the
          // external-docs path.
          NodePackageInfo info = NodePackageUtil.loadCachedPackageInfo(childPackageName);
          if (info != null) {
            String description = info.getDescription();

            // With no README and no directory, the quick info shows the registry's latest version.
            return new NodeJsPackageDocumentation(childPackageName, description, null, null).getQuickInfoHtml();
          }
        }
      }
    }
    return null;
  }

  @Nullable
  @Override
  public List<String> getUrlFor(PsiElement element, PsiElement originalElement) {
    return originalElement != null ? doGetUrlFor(originalElement) : null;
  }

  @Nullable
  private static List<String> doGetUrlFor(@NotNull PsiElement element) {
    JsonProperty parentProperty = PackageJsonUtil.findContainingProperty(element);
    if (parentProperty != null) {
      if (PackageJsonUtil.isPackageDependencyProperty(parentProperty)) {
        String packageName = parentProperty.getName();
        // The raw property name is appended as is, so "@types/node" gives the prefix followed by
        // "@types/node".
        return Collections.singletonList(URL_PREFIX + packageName);
      }
    }
    return null;
  }

  @Nullable
  @Override
  public String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
    return originalElement != null ? doGenerateDoc(originalElement) : null;
  }

  @Nullable
  public String doGenerateDoc(@NotNull PsiElement element) {
    final JsonProperty parentProperty = PackageJsonUtil.findContainingProperty(element);

    // Full docs here cover only known top-level keys. Dependency entries get theirs through
    // fetchExternalDocumentation.
    if (parentProperty != null && PackageJsonUtil.isTopLevelProperty(parentProperty)) {
      PackageJsonEntry entry = PackageJsonEntries.findEntryByName(parentProperty.getName());
      if (entry != null) {
        return HintUtil.prepareHintText(entry.getHtmlFullDescription(), new HintHint());
      }
    }
    return null;
  }

  @Nullable
  @Override
  public PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element) {
    // Only completion items that are PackageJsonEntry objects get an element, and only when a
    // PsiManager, and therefore a project, is available.
    if (object instanceof PackageJsonEntry) {
      PackageJsonEntry entry = (PackageJsonEntry)object;
      Project project = psiManager != null ? psiManager.getProject() : null;

      if (project != null) {
        return generateElement(project, entry);
      }
    }
    return null;
  }

  @Nullable
  private static PsiElement generateElement(@NotNull Project project, @NotNull PackageJsonEntry entry) {
    // For the entry "scripts" this yields {"scripts":""}, a one-property JSON object.
    String newText = "{" + StringUtil.wrapWithDoubleQuote(entry.getName()) + ":\"\"}";

    // build a tiny package.json holding only this entry and return its name element
    final PsiFile newFile = PsiFileFactory.getInstance(project).createFileFromText("package.json", JsonLanguage.INSTANCE, newText);
    // The file is named package.json and is built from the text. The loop picks its first
    // top-level JsonObject, then the property matching the entry name, and returns that property's
    // name element.
    PsiElement[] children = newFile.getChildren();

    JsonObject childObject = null;
    for (PsiElement child : children) {
      if (child instanceof JsonObject) {
        childObject = ((JsonObject)child);
        break;
      }
    }

    if (childObject != null) {
      List<JsonProperty> propertyList = childObject.getPropertyList();
      for (JsonProperty child : propertyList) {
        if (entry.getName().equals(child.getName())) {
          return child.getNameElement();
        }
      }
    }
    return null;
  }

  @Nullable
  @Override
  public PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
    return null;
  }

  @Override
  public boolean canPromptToConfigureDocumentation(PsiElement element) {
    // No configuration prompt is offered, so promptToConfigureDocumentation is left empty.
    return false;
  }

  @Override
  public void promptToConfigureDocumentation(PsiElement element) {

  }

  //endregion

  //region ExternalDocumentationProvider implementation

  @Nullable
  @Override
  public String fetchExternalDocumentation(Project project, PsiElement element, List<String> docUrls) {
    // Only a first URL built by getUrlFor yields a name; any other list yields no external docs.
    final String packageName = toPackageName(docUrls);
    if (packageName == null) {
      return null;
    }
    // The PSI lookups run inside ReadAction.compute, under a read lock.
    VirtualFile packageDir = ReadAction.compute(() -> {
      final PsiElement targetElement = getElementAtCaret(element);
      return findInstalledPackageDir(targetElement, packageName);
    });
    if (packageDir != null) {
      NodeJsPackageDocumentation doc = NodeJsPackageDocUtil.createByPackageDir(packageDir, true);
      if (doc != null) {
        return doc.getFullDocHtml();
      }
    }
    else if (project != null) {
      NodePackageInfo info = loadPackageInfo(project, packageName);
      if (info != null) {
        String description = info.getDescription();
        // packageDir is always null in this branch, so the quick info falls back to the latest
        // version rather than an installed one.
        NodeJsPackageDocumentation doc = new NodeJsPackageDocumentation(packageName, description, null, packageDir);
        return doc.getFullDocHtml();
      }
    }
    return null;
  }

  @Nullable
  private static String toPackageName(@Nullable List<String> docUrls) {
    // Only the first URL is examined; the rest are ignored.
    String url = ContainerUtil.getFirstItem(docUrls);
    if (url != null && url.startsWith(URL_PREFIX)) {
      return url.substring(URL_PREFIX.length());
    }
    return null;
  }

  @Nullable
  private static PsiElement getElementAtCaret(@Nullable PsiElement element) {
    if (element == null) return null;
    // An element already inside package.json is used directly. Otherwise the code takes the caret
    // element that DocumentationManager stored under ORIGINAL_ELEMENT_KEY, which may be null if
    // the pointer no longer resolves.
    if (PackageJsonUtil.isInsidePackageJsonFile(element)) return element;
    SmartPsiElementPointer<?> originalElementRef = element.getUserData(DocumentationManager.ORIGINAL_ELEMENT_KEY);
    return originalElementRef != null ? originalElementRef.getElement() : null;
  }

  @Nullable
  private static NodePackageInfo loadPackageInfo(@NotNull Project project, @NotNull String packageName) {
    // The cache is tried first. Only on a miss is the interpreter used, with the current progress
    // indicator. An IOException from that load yields null.
    NodePackageInfo cached = NodePackageUtil.loadCachedPackageInfo(packageName);
    if (cached != null) {
      return cached;
    }
    NodeJsLocalInterpreter interpreter = getLocalInterpreter(project);
    if (interpreter != null) {
      try {
        return NodePackageUtil.loadPackageInfo(interpreter, packageName, true, ProgressManager.getInstance().getProgressIndicator());
      }
      catch (IOException ignored) {
      }
    }
    return null;
  }

  @Nullable
  private static NodeJsLocalInterpreter getLocalInterpreter(@NotNull Project project) {
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreter();
    try {
      // An ExecutionException means the configured interpreter cannot serve as a local one, and it
      // is turned into null.
      return NodeJsLocalInterpreter.castAndValidate(interpreter);
    }
    catch (ExecutionException ignored) {
    }
    return null;
  }

  @Nullable
  private static VirtualFile findInstalledPackageDir(@Nullable PsiElement element, @NotNull String packageName) {
    JsonFile packageJsonFile = element != null ? PackageJsonUtil.getContainingPackageJsonFile(element) : null;
    VirtualFile packageJson = packageJsonFile != null ? packageJsonFile.getVirtualFile() : null;
    if (packageJson != null) {
      // node_modules is located from the package.json file. The package name is used as a relative
      // path, so a scoped name such as "@scope/pkg" resolves into the nested directory. Both
      // directories must be valid and be directories.
      VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
      if (nodeModulesDir != null && nodeModulesDir.isValid() && nodeModulesDir.isDirectory()) {
        VirtualFile childPackageDir = nodeModulesDir.findFileByRelativePath(packageName);
        if (childPackageDir != null && childPackageDir.isValid() && childPackageDir.isDirectory()) {
          return childPackageDir;
        }
      }
    }
    return null;
  }

  @Override
  public boolean hasDocumentationFor(PsiElement element, PsiElement originalElement) {
    // Only dependency entries report external documentation, the same entries for which getUrlFor
    // returns a URL.
    JsonProperty parentProperty = originalElement != null ? PackageJsonUtil.findContainingProperty(originalElement) : null;
    return parentProperty != null && PackageJsonUtil.isPackageDependencyProperty(parentProperty);
  }

  //endregion
}
