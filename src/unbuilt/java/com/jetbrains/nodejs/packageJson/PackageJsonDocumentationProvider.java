/*
 * Supplies quick documentation for known package.json properties. generateDoc tries the target
 * element first and the original element second. doGenerateDoc looks up the property's name in
 * PackageJsonEntries and formats that entry's HTML description as hint text. For completion lookup
 * items, it builds a throwaway one-property package.json in memory and returns the property name
 * from it, so the documentation request has an element to resolve. Quick navigation info, external
 * URLs and link resolution are not supported and return null.
 */
package com.jetbrains.nodejs.packageJson;

import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.ui.HintHint;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonDocumentationProvider implements DocumentationProvider {
  @Nullable
  @Override
  public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
    return null;
  }

  @Nullable
  @Override
  public List<String> getUrlFor(PsiElement element, PsiElement originalElement) {
    return null;
  }

  @Nullable
  @Override
  public String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
    String result = null;
    if (element != null) {
      result = doGenerateDoc(element);
    }
    // Falls back to the original element when the target produced nothing, for example when the
    // target lies outside a package.json.
    if (result == null && originalElement != null) {
      result = doGenerateDoc(originalElement);
    }
    return result;
  }

  @Nullable
  public String doGenerateDoc(@NotNull PsiElement element) {
    if (PackageJsonUtil.isPackageJsonFile(element)) {
      // Only properties whose name matches a known entry get documentation; unknown keys yield
      // null.
      final JsonProperty property = PackageJsonUtil.getProperty(element);

      if (property != null) {
        final PackageJsonEntry entry = PackageJsonEntries.findEntryByName(property.getName());
        if (entry != null) {
          Component comp = null;
          // The HintHint is built with no component and a zero origin only because prepareHintText
          // requires one as formatting input.
          HintHint hintHint = new HintHint(comp, new Point(0, 0));
          return HintUtil.prepareHintText(entry.getHtmlFullDescription(), hintHint);
        }
      }
    }

    return null;
  }

  @Nullable
  @Override
  public PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element) {
    if (object instanceof PackageJsonEntry) {
      PackageJsonEntry entry = (PackageJsonEntry)object;
      // A null manager or project yields no element, so no documentation is shown for the lookup
      // item.
      Project project = psiManager != null ? psiManager.getProject() : null;
      if (project != null) {
        return generateElement(project, entry);
      }
    }
    return null;
  }

  @Nullable
  private static PsiElement generateElement(@NotNull Project project, @NotNull PackageJsonEntry entry) {
    // For an entry named main this builds {"main":""}; the empty value is enough to produce a
    // property with that name.
    String jsonText = "{" + StringUtil.wrapWithDoubleQuote(entry.getName()) + ":\"\"}";
    PsiFile psiFile =
      PsiFileFactory.getInstance(project).createFileFromText("package.json", JsonLanguage.INSTANCE, jsonText);

    JsonObject object = null;
    // The parsed file's first JsonObject child is the top-level object holding the single
    // property.
    for (PsiElement child : psiFile.getChildren()) {
      if (child instanceof JsonObject) {
        object = (JsonObject)child;
        break;
      }
    }
    if (object == null) {
      return null;
    }
    List<JsonProperty> properties = object.getPropertyList();
    for (JsonProperty property : properties) {
      // Returns the property's name element rather than the property, so documentation resolves on
      // the key; if parsing yields no matching property the result is null.
      if (entry.getName().equals(property.getName())) {
        return property.getNameElement();
      }
    }
    return null;
  }

  @Nullable
  @Override
  public PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
    return null;
  }
}
