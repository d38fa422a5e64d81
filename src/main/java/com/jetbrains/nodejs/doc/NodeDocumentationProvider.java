/*
 * Supplies IDE documentation for bare package names written in require() calls or in import from
 * clauses. Both getQuickNavigateInfo and generateDoc get the unquoted module name from the context
 * element and reject names that are empty or contain a slash. They then find the nearest
 * package.json above the resolved element's file, and if its name equals the reference text, pass
 * its directory to NodeJsPackageDocUtil. Node core module names skip that package lookup.
 */
package com.jetbrains.nodejs.doc;

import com.intellij.javascript.JavaScriptReferenceContributor;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.text.SemVer;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;
import com.jetbrains.nodejs.library.NodeJsCoreLibraryConfigurator;
import com.jetbrains.nodejs.packageJson.NodeJsPackageDocUtil;
import com.jetbrains.nodejs.packageJson.NodeJsPackageDocumentation;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeDocumentationProvider implements DocumentationProvider {

  /**
   * Matches a from clause only when its direct parent is an import declaration, so a from clause
   * under any other parent gives no reference text.
   */
  private static final PsiElementPattern.Capture<ES6FromClause> ES6_FROM_CLAUSE =
    PlatformPatterns.psiElement(ES6FromClause.class).withParent(ES6ImportDeclaration.class);

  @Nullable
  @Override
  public String getQuickNavigateInfo(PsiElement resolvedElement, PsiElement contextElement) {
    if (resolvedElement == null) return null;

    String referenceText = getReferenceText(contextElement);
    // Null and empty names are rejected, and so are relative paths, deep imports and scoped names,
    // since all of these contain a slash: "fs" passes, while "./util", "lodash/fp" and
    // "@scope/pkg" fail.
    if (!accept(referenceText)) return null;

    if (NodeCoreModulesManager.isCoreModuleName(referenceText)) {
      return getCoreModuleDocumentation(contextElement.getProject(), referenceText);
    }
    VirtualFile packageDir = findPackageDir(resolvedElement, referenceText);
    if (packageDir != null) {
      // Passed false here and true in generateDoc, matching the quick-info HTML and the full-doc
      // HTML that each of them reads.
      final NodeJsPackageDocumentation documentation = NodeJsPackageDocUtil.createByPackageDir(packageDir, false);
      return documentation != null ? documentation.getQuickInfoHtml() : null;
    }
    return null;
  }

  @Nullable
  @Override
  public List<String> getUrlFor(PsiElement element, PsiElement originalElement) {
    return null;
  }

  @Nullable
  @Override
  public String generateDoc(PsiElement resolvedElement, @Nullable PsiElement contextElement) {
    if (resolvedElement == null) return null;

    String referenceText = getReferenceText(contextElement);
    if (!accept(referenceText)) return null;

    // Core module names get no full documentation here; only the quick-navigate path sends them to
    // the core library helper.
    if (NodeCoreModulesManager.isCoreModuleName(referenceText)) {
      return null;
    }
    VirtualFile packageDir = findPackageDir(resolvedElement, referenceText);
    if (packageDir != null) {
      final NodeJsPackageDocumentation documentation = NodeJsPackageDocUtil.createByPackageDir(packageDir, true);
      return documentation != null ? documentation.getFullDocHtml() : null;
    }
    return null;
  }

  @Nullable
  @Override
  public PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element) {
    return null;
  }

  @Nullable
  @Override
  public PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
    return null;
  }

  @Nullable
  private static String getCoreModuleDocumentation(@NotNull Project project, @NotNull String coreModuleName) {
    NodeJsCoreLibraryConfigurator configurator = NodeJsCoreLibraryConfigurator.getInstance(project);
    SemVer nodeVersion = configurator.getConfiguredCoreLibraryVersion();
    // Without a configured core library version there is no version to fetch docs for, so the
    // method returns early.
    if (nodeVersion == null) return null;

    NodeDocManager nodeDocManager = NodeDocManager.getInstance();
    // The documentation is requested but not used yet; no text is returned for core modules
    nodeDocManager.getDoc(project, nodeVersion);
    return null;
  }

  @Contract("null -> null")
  @Nullable
  private static String getReferenceText(@Nullable PsiElement element) {
    if (element == null) return null;
    // When the parent is a literal or a from clause, the parent is used instead, so the patterns
    // below see the whole quoted string or clause rather than a token inside it.
    PsiElement parent = element.getParent();
    if (parent instanceof JSLiteralExpression) {
      element = parent;
    }
    if (parent instanceof ES6FromClause) {
      element = parent;
    }
    @Nullable String referenceText = null;
    if (JavaScriptReferenceContributor.REQUIRE_ARG_PLACE.accepts(element)) {
      referenceText = element.getText();
    }
    else if (ES6_FROM_CLAUSE.accepts(element)) {
      referenceText = ((ES6FromClause)element).getReferenceText();
    }
    // For require('express') the literal text 'express', quotes included, becomes express; an
    // element that matches neither pattern gives null.
    return referenceText != null ? StringUtil.unquoteString(referenceText) : null;
  }

  @Contract("null -> false")
  private static boolean accept(@Nullable String referenceText) {
    return StringUtil.isNotEmpty(referenceText) && !referenceText.contains("/");
  }

  @Nullable
  private static VirtualFile findPackageDir(@NotNull PsiElement resolvedElement, @NotNull String referenceText) {
    // Walks up from the resolved file to the nearest package.json and accepts it only if its
    // declared name equals the reference text. For example, a file under node_modules/express/lib
    // maps to node_modules/express when that manifest's name is express. A missing virtual file,
    // no package.json or a name mismatch all give null.
    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(resolvedElement);
    if (virtualFile != null) {
      VirtualFile packageJsonFile = PackageJsonUtil.findUpPackageJson(virtualFile);
      if (packageJsonFile != null) {
        PackageJsonData packageJsonData = PackageJsonData.getOrCreate(packageJsonFile);
        if (referenceText.equals(packageJsonData.getName())) {
          return packageJsonFile.getParent();
        }
      }
    }
    return null;
  }
}
