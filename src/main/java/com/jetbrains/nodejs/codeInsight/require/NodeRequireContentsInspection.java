/*
 * Flags a JavaScript require(...) call whose string argument names a package that is not a Node
 * core module and is either found locally but missing from package.json, or not resolved at all.
 * The visitor passes each call through dialect, require-call, Node core library and name checks,
 * then takes the literal's module reference and looks for package.json in the main module root. A
 * package found locally but not listed gets a weak warning with fixes that record it under
 * dependencies or devDependencies. A missing package gets a warning with install fixes. The shared
 * PackageJsonDocumentDependencies instance supplies the parsed dependency maps and the names being
 * installed, and an installing name suppresses the warning.
 */
package com.jetbrains.nodejs.codeInsight.require;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.nodejs.codeInsight.NodeFileModuleReference;
import com.jetbrains.nodejs.codeInsight.NonFileModulePsiReference;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;
import com.jetbrains.nodejs.util.NodeModuleUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Only NonFileModulePsiReference results are reported, so relative file requires never produce a
 * problem here.
 */
public class NodeRequireContentsInspection extends JSInspection {

  /**
   * Held per inspection instance and used both to read the dependency maps of a package.json and
   * to skip modules whose installation is in progress.
   */
  private PackageJsonDocumentDependencies myPackageJsonDocumentDependencies = PackageJsonDocumentDependencies.getInstance();

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSCallExpression(final JSCallExpression call) {
        // Other dialects of the same PSI are ignored.
        if (!DialectDetector.isJavaScript(call.getContainingFile())) {
          return;
        }

        final Project project = session.getFile().getProject();

        if (!call.isRequireCall()) return;

        // Files not tied to the Node core library are skipped, so the checks only run where Node
        // resolution applies.
        if (!NodeCoreModulesManager.isAssociatedWithNodeCoreLibrary(session.getFile())) return;

        final JSExpression argument = call.getArguments()[0];
        if (!(argument instanceof JSLiteralExpression)) return;

        // May be null when the literal carries neither kind of module reference, in which case
        // neither branch below matches and nothing is reported.
        final JSModuleBaseReference reference = getNodeModuleReference(argument);
        // The name is taken from the raw literal text, not from the resolved reference, so it
        // matches the keys written in package.json.
        final String moduleName = getModuleName(argument);

        // Empty, blank or malformed names are never offered for installation; for example
        // 'lodash/fp' yields an empty name here and the call is skipped.
        if (notInstallableModuleName(moduleName)) return;

        if (reference instanceof NonFileModulePsiReference) {
          // Built-in names such as 'fs' are checked by name first, then by looking for a bundled
          // core module file.
          if (NodeCoreModulesManager.isCoreModuleName(moduleName)) return;

          final VirtualFile coreModule = NodeCoreModulesManager.getInstance(project).findCoreModuleFileByName(moduleName, null);
          if (coreModule != null) {
            return;
          }

          // Without a main module root there is no package.json location for the fixes, so nothing
          // is reported.
          final VirtualFile moduleRoot = NodeModuleUtil.getMainModuleRoot(session);
          if (moduleRoot == null) return;

          ResolvedModuleInfo moduleInfo = ((NonFileModulePsiReference)reference).resolveModule();
          if (moduleInfo != null) {
            // Resolved modules whose main file is not JavaScript, or that do not come from
            // node_modules, end the check, so past this line a non-null moduleInfo always has type
            // NODE_MODULES_DIR.
            if (!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(moduleInfo.getModuleMainFile().getFileType()) || !liesUnderNodeModules(moduleInfo, moduleRoot)) return;
          }

          // Given the early return above, this is true whenever the module resolved; an unresolved
          // module can still count as local if a child module with that name is found under the
          // root.
          boolean modulePackageExistsLocally = moduleInfo != null && ModuleType.NODE_MODULES_DIR.equals(moduleInfo.getType());
          if (moduleInfo == null) {
            if (modulePackageExists(argument, moduleRoot, moduleName)) {
              modulePackageExistsLocally = true;
            }
          }

          if (modulePackageExistsLocally) {
            final VirtualFile packageJsonFile = moduleRoot.findChild("package.json");
            // A package.json that exists but is no longer valid ends the check instead of offering
            // edits to a stale file.
            if (packageJsonFile != null && !packageJsonFile.isValid()) return;

            // A missing package.json also counts as not listed; the record fixes receive null and
            // create the file themselves.
            if (packageJsonFile == null || moduleNotInPackageJson(project, moduleName, packageJsonFile)) {
              // Checked only after the package.json test, so a module whose install is running
              // gets no warning until it finishes.
              if (myPackageJsonDocumentDependencies.isBeingInstalled(moduleName)) return;

              holder.registerProblemForReference((PsiReference)reference, ProblemHighlightType.WEAK_WARNING,
                                                 NodeJSBundle.message("node.js.inspection.content.of.require.not.in.dependencies.warning"),
                                                 new LocalQuickFix[]{
                                                  new RecordModuleIntoDepPackageJsonQuickFix(moduleRoot, moduleName, packageJsonFile),
                                                  new RecordModuleIntoDevPackageJsonQuickFix(moduleRoot, moduleName, packageJsonFile)
                                                 });
            }
          }
          else {
            if (myPackageJsonDocumentDependencies.isBeingInstalled(moduleName)) return;

            final VirtualFile packageJsonFile = moduleRoot.findChild("package.json");
            if (packageJsonFile != null && !packageJsonFile.isValid()) return;

            // Fixes are collected in a list because how many apply depends on whether package.json
            // exists and already lists the name.
            final List<LocalQuickFix> fixes = new ArrayList<LocalQuickFix>();

            // The two fixes that also record the module are offered only when it is not listed
            // yet; their last flag differs, one plain and one for devDependencies by the
            // record-fix naming.
            if (packageJsonFile == null || moduleNotInPackageJson(project, moduleName, packageJsonFile)) {
              fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, true, false, false, packageJsonFile));
              fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, true, false, true, packageJsonFile));
            }
            // The plain install fix is always offered, and the variant with the second flag set
            // only when a package.json exists.
            fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, false, false, false, packageJsonFile));
            if (packageJsonFile != null) {
              fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, false, true, false, packageJsonFile));
            }
            holder.registerProblemForReference((PsiReference)reference, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                               NodeJSBundle.message("node.js.inspection.content.of.require.module.not.installed.warning"),
                                               fixes.toArray(new LocalQuickFix[fixes.size()]));
          }
        }
        else if (reference instanceof NodeFileModuleReference) {
        }
      }

    };

    if (visitor == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "createVisitor"));
    }
    return visitor;
  }

  @NotNull
  private static String getModuleName(JSExpression argument) {
    final String path = StringUtil.unquoteString(argument.getText());
    // Splitting on '/' separates the package from any subpath inside it.
    final String[] strings = path.split("/");
    if (strings.length > 1) {
      if(strings[0].startsWith("@")) {
        String s = strings[0] + "/" + strings[1];
        if (s == null) {
          throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "getModuleName"));
        }
        return s;
      }else {
        if ("" == null) {
          throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "getModuleName"));
        }
        return "";
      }
    }

    // The split result can only be empty for a string of slashes alone, which maps to an empty
    // name.
    final String s = strings.length == 0 ? "" : strings[0];
    if (s == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "getModuleName"));
    }
    return s;
  }

  /**
   * Returns true for names that cannot be a package name: blank text, '@' after the first
   * character, any character other than letters, digits, '_', '-', '@', '.' and '/', or text made
   * only of dots and slashes.
   */
  private static boolean notInstallableModuleName(@NotNull String moduleName) {
    if (moduleName == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "moduleName", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "notInstallableModuleName"));
    }
    if (StringUtil.isEmptyOrSpaces(moduleName)) {
      return true;
    }

    // Tracks whether at least one real name character was seen, so that '.' or '..' is rejected at
    // the end even though each character is allowed.
    boolean haveNamePartInWord = false;

    for (int i = 0; i < moduleName.length(); i++) {
      char ch = moduleName.charAt(i);

      // '@' is only allowed as the first character (scoped packages)
      if (ch == '@' && i > 0) return true;

      final boolean namePart = Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '@';
      haveNamePartInWord |= namePart;
      // Dots and slashes pass through without counting as name characters; a space or quote ends
      // the scan at once, so 'my pkg' is rejected.
      if (!namePart && ch != '.' && ch != '/') return true;
    }

    return !haveNamePartInWord;
  }

  /**
   * The result depends only on the resolved module type being NODE_MODULES_DIR.
   */
  private static boolean liesUnderNodeModules(@NotNull ResolvedModuleInfo moduleInfo, @NotNull VirtualFile moduleRoot) {
    if (moduleInfo == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "moduleInfo", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "liesUnderNodeModules"));
    }
    if (moduleRoot == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "moduleRoot", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "liesUnderNodeModules"));
    }
    return ModuleType.NODE_MODULES_DIR.equals(moduleInfo.getType());
  }

  /**
   * True when a child module with this name is found for the project under the given root, which
   * counts an unresolved module as present locally.
   */
  private static boolean modulePackageExists(@NotNull JSExpression argument,
                                             @NotNull VirtualFile moduleRoot,
                                             @NotNull String moduleName) {
    if (argument == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "argument", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "modulePackageExists"));
    }
    if (moduleRoot == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "moduleRoot", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "modulePackageExists"));
    }
    if (moduleName == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "moduleName", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "modulePackageExists"));
    }
    final VirtualFile byName = NodeModuleUtil.getProjectChildModuleByName(argument.getProject(), moduleRoot, moduleName);
    return byName != null;
  }

  @Nls
  @NotNull
  public String getDisplayName() {
    if ("Check require() reference" == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "getDisplayName"));
    }
    return "Check require() reference";
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    HighlightDisplayLevel level = HighlightDisplayLevel.WEAK_WARNING;
    if (level == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/nodejs/codeInsight/require/NodeRequireContentsInspection", "getDefaultLevel"));
    }
    return level;
  }

  /**
   * A name listed in dependencies, devDependencies or optionalDependencies counts as recorded.
   */
  private boolean moduleNotInPackageJson(Project project, String name, VirtualFile packageJsonFile) {
    final PackageJsonDocumentDependencies.Dependencies dependencies = myPackageJsonDocumentDependencies.getForFile(project, packageJsonFile);
    if (dependencies != null) {
      return  !(dependencies.getDependencies().containsKey(name) ||
                dependencies.getDevDependencies().containsKey(name) ||
                dependencies.getOptionalDependencies().containsKey(name));
    }
    // When the dependency maps cannot be obtained for the file, the module is treated as listed,
    // so no warning or record fix is produced.
    return false;
  }

  /**
   * The first reference of either Node module kind wins; the order of getReferences therefore
   * decides which one is used when both exist.
   */
  private static JSModuleBaseReference getNodeModuleReference(JSExpression argument) {
    for (PsiReference reference : argument.getReferences()) {
      if (reference instanceof NodeFileModuleReference) {
        return (JSModuleBaseReference)reference;
      }
      else if (reference instanceof NonFileModulePsiReference) {
        return (JSModuleBaseReference)reference;
      }
    }
    return null;
  }
}
