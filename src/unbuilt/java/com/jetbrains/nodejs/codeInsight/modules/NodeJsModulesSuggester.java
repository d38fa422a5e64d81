/*
 * Builds require and ES6 import quick fixes for a JavaScript reference that names something from
 * another Node.js module. findFixes is the entry point and must run before isEmpty or the list
 * getters, which otherwise report empty and return null. It looks for a core module or child
 * package matching the reference name, or searches the resolve results for elements exported
 * through exports, module.exports, the file's inner exports alias or ES6 exports. Each match goes
 * from processPossibleMatch through addFixFromFile and addFixForModule, which works out the
 * require path from the module type, into the shared FixesCreator. The creator gathers fixes into
 * two lists and can suppress them all.
 */
package com.jetbrains.nodejs.codeInsight.modules;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.javascript.nodejs.ForRequireModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.RequireFileQuotesCache;
import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryManager;
import com.intellij.lang.ecmascript6.completion.ES6ImportSpecifierCompletionProvider;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.modules.ImportCommonJSModuleFix;
import com.intellij.lang.javascript.modules.JsModulesSuggester;
import com.intellij.lang.javascript.modules.ModuleReferenceInfo;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.SmartList;
import com.jetbrains.nodejs.util.NodeModuleUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves one reference in one inspection session; the session, module reference info
 * and node are fixed at construction and reused by every helper.
 */
public class NodeJsModulesSuggester implements JsModulesSuggester {
  private static final Key<Collection<VirtualFile>> ourNodeCoreModulesKey = Key.create("NodeJs.Core.Modules");

  @NotNull
  private final LocalInspectionToolSession mySession;
  @NotNull
  private final ModuleReferenceInfo myModuleReferenceInfo;
  @NotNull
  private final JSReferenceExpression myNode;
  /**
   * Stays null until findFixes finds a main module root, so the getters below check for null.
   */
  private FixesCreator myFixesCreator;

  public NodeJsModulesSuggester(@NotNull LocalInspectionToolSession session, @NotNull ModuleReferenceInfo moduleReferenceInfo, @NotNull JSReferenceExpression node) {
    mySession = session;
    myModuleReferenceInfo = moduleReferenceInfo;
    myNode = node;
  }

  /**
   * True only when the element is a definition such as global.foo = ..., whose namespace name is
   * "global".
   */
  public boolean isResolvedGlobally(@NotNull ResolveResult result) {
    if (result.getElement() != null &&
      result.getElement() instanceof JSDefinitionExpression) {
      JSQualifiedName qualifier = ((JSDefinitionExpression)result.getElement()).getNamespace();
      if (qualifier != null && "global".equals(qualifier.getName())) {
        return true;
      }
    }

    return false;
  }

  public void findFixes(ResolveResult[] resolveResults, @NotNull Set<VirtualFile> predefinedFiles) {
    VirtualFile moduleRootDir = NodeModuleUtil.getMainModuleRoot(mySession);
    // Without a main module root no FixesCreator is made, so isEmpty stays true and both getters
    // return null.
    if (moduleRootDir == null) return;

    final boolean addEs6 = DialectDetector.isES6(myNode);
    myFixesCreator = new FixesCreator(addEs6, predefinedFiles);

    // checkResolve turns on suppression when a valid result is a top-level, unqualified element
    // declared in one of the predefined files.
    for (ResolveResult result : resolveResults) {
      if (result.isValidResult() && result.getElement() != null) {
        myFixesCreator.checkResolve(result.getElement());
      }
    }

    VirtualFile file = mySession.getFile().getVirtualFile();
    // A reference that sits inside a module reference is handled by resolving that top-level
    // reference; otherwise the reference's own name is tried as a module name.
    if (myModuleReferenceInfo.getTopLevelInModuleRef() != null) {
      if (!findVariantsForMethods(myNode, myModuleReferenceInfo, file, myFixesCreator, moduleRootDir)) {
        return;
      }
    } else {
      String moduleName = myNode.getReferenceName();
      if (moduleName != null) {
        // A name such as fs that matches a core module file gets one core fix whose path is that
        // file's base name, and the search stops there.
        VirtualFile coreModuleFile = NodeJsCoreLibraryManager.getInstance(myNode.getProject()).findCoreModuleFileByName(moduleName);
        if (coreModuleFile != null) {
          myFixesCreator.addFix(true, moduleName, coreModuleFile.getNameWithoutExtension(), coreModuleFile, myNode, myModuleReferenceInfo);
          return;
        }

        // A child module whose main file's base name equals the reference name gives a local fix
        // with the name as path, e.g. foo resolving to foo.js.
        VirtualFile packageJsonMain = NodeModuleUtil.getProjectChildModuleByName(myNode.getProject(), moduleRootDir, moduleName);
        if (packageJsonMain != null && packageJsonMain.getNameWithoutExtension().equals(moduleName)) {
          myFixesCreator.addFix(false, moduleName, moduleName, packageJsonMain, myNode, myModuleReferenceInfo);
          return;
        }

        // Falls back to looking for an exporting file among the resolve results; the returned
        // creator is the same object and is ignored.
        findMatchingExports(mySession, moduleName, myNode, myModuleReferenceInfo, myFixesCreator, moduleRootDir, resolveResults);
      }
    }
  }

  /**
   * After suppression the list can already be non-null, so this may be false while
   * getFirstWordFixesList returns an empty list.
   */
  public boolean isEmpty() {
    return myFixesCreator == null || myFixesCreator.isEmpty();
  }

  public List<LocalQuickFix> getFirstWordFixesList() {
    return myFixesCreator == null ? null : myFixesCreator.getList();
  }

  /**
   * Filled only for references that have a tail; may be null even when the first-word list is not.
   */
  public List<LocalQuickFix> getSecondWordFixesList() {
    return myFixesCreator == null ? null : myFixesCreator.getSecondWordList();
  }

  /**
   * Passes byReference as true so each match also records the variable name defined in the module.
   */
  private FixesCreator findMatchingExports(LocalInspectionToolSession session, String moduleName, final JSReferenceExpression node, final ModuleReferenceInfo moduleReferenceInfo, FixesCreator fixesCreator, VirtualFile moduleRootDir, ResolveResult[] resolveResults) {
    for (ResolveResult result : resolveResults) {
      if (result.isValidResult()) {
        final PsiElement element = result.getElement();
        processPossibleMatch(element, moduleReferenceInfo, fixesCreator, moduleRootDir, true);
      }
    }

    return fixesCreator;
  }

  /**
   * Returns true once one match has produced a call to addFixFromFile, whether or not that call
   * added a fix. Only valid qualified elements with a namespace in a JS file can match.
   */
  private boolean processPossibleMatch(PsiElement element, ModuleReferenceInfo moduleReferenceInfo, FixesCreator fixesCreator, VirtualFile moduleRootDir, boolean byReference) {
    PsiFile file = element.getContainingFile();
    if (element.isValid() && file.isValid() && file instanceof JSFile) {
      if (!(element instanceof JSQualifiedNamedElement)) {
        return false;
      }
      JSQualifiedName namespace = ((JSQualifiedNamedElement)element).getNamespace();
      if (namespace == null) {
        return false;
      }
      JSFile jsFile = (JSFile)file;
      // The inner exports alias's type text lets a namespace that aliases the exports object count
      // as exports too.
      String innerAlias = jsFile.getExportsInnerAlias() == null ? null : jsFile.getExportsInnerAlias().getTypeText();
      final boolean externalizable = namespace.getName().equals(innerAlias);

      // An element such as exports.foo or module.exports.foo is importable from its own file
      // directly.
      if (isExports(namespace.getName()) || externalizable) {
        addFixFromFile(myNode, moduleReferenceInfo, myNode.getContainingFile().getVirtualFile(), fixesCreator, moduleRootDir, jsFile);
        if (byReference) {
          // withVar acts on the fixes from the latest addFix call; with a top-level module
          // reference the variable is renamed to its top-level member.
          fixesCreator.withVar(((JSQualifiedNamedElement)element).getName(),
                               myModuleReferenceInfo.getTopLevelInModuleRef() != null ? myModuleReferenceInfo.getTopLevelMember() : null);
        }
        return true;
      } else {
        // Collects what the file exports under ES6 rules through a completion processor, then
        // looks among those for the element's namespace.
        SinkResolveProcessor<CompletionResultSink> processor = ES6ImportSpecifierCompletionProvider.createCompletionProcessor(element);
        ES6PsiUtil.processExportNamespace((JSElement)file, element, processor);
        List<PsiElement> results = processor.getResults();
        if (results == null) return false;

        for (PsiElement result : results) {
          if (result instanceof JSQualifiedNamedElement) {
            JSQualifiedNamedElement qNamed = (JSQualifiedNamedElement)result;
            JSQualifiedName exportNamespace = qNamed.getNamespace();
            // A match is an export whose name equals the element's namespace name, or the element
            // itself.
            if (exportNamespace != null && (namespace.getName().equals(qNamed.getName()) || element.equals(result))) {
              addFixFromFile(myNode, moduleReferenceInfo, myNode.getContainingFile().getVirtualFile(), fixesCreator, moduleRootDir, jsFile);

              String nnamespace1 = qNamed.getQualifiedName();
              // Exports named exports, module.exports or the inner alias need no variable name
              // recorded.
              if (!(isExports(nnamespace1) || innerAlias != null && nnamespace1 != null && nnamespace1.equals(innerAlias))) {
                if (element.equals(result)) {
                  fixesCreator.withVar(((JSQualifiedNamedElement)element).getName(), myModuleReferenceInfo.getTopLevelInModuleRef() != null
                                                                                     ? myModuleReferenceInfo.getTopLevelMember()
                                                                                     : null);
                } else {
                  fixesCreator.withVar(qNamed.getName(), null);
                }
              }

              // Only the first matching export is used.
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  private static boolean isExports(String nnamespace) {
    return "exports".equals(nnamespace) || "module.exports".equals(nnamespace);
  }

  private boolean findVariantsForMethods(JSReferenceExpression node, ModuleReferenceInfo moduleReferenceInfo, VirtualFile file, FixesCreator fixesCreator, VirtualFile moduleRootDir) {
    // The false argument asks for the complete resolve set; with no results the caller stops.
    ResolveResult[] results = moduleReferenceInfo.getTopLevelInModuleRef().multiResolve(false);
    if (results.length == 0) {
      return false;
    }
    for (ResolveResult result : results) {
      if (result.isValidResult() && result.getElement() != null) {
        // byReference is false here, so no variable is recorded for the exported namespace itself.
        processPossibleMatch(result.getElement(), moduleReferenceInfo, fixesCreator, moduleRootDir, false);
      }
    }

    return true;
  }

  private void addFixFromFile(JSReferenceExpression node, ModuleReferenceInfo moduleReferenceInfo, VirtualFile file, FixesCreator fixesCreator, VirtualFile moduleRootDir, PsiFile targetPsiFile) {
    final VirtualFile targetFile = targetPsiFile.getVirtualFile();
    // A module never requires itself, so a match inside the edited file adds nothing.
    if (file.equals(targetFile)) {
      return;
    }

    final NodeJsCoreLibraryManager manager = NodeJsCoreLibraryManager.getInstance(node.getProject());
    if (manager.isCoreModuleLibraryFile(targetFile)) {
      fixesCreator.addFix(true, moduleReferenceInfo.getModuleName(), targetFile.getNameWithoutExtension(), targetFile, node, moduleReferenceInfo);
      return;
    }

    // canBeRequired yields null when the target cannot be required from the module root, and then
    // no fix is added.
    ForRequireModuleInfo module = NodeModuleUtil.canBeRequired(node.getProject(), moduleRootDir, targetPsiFile);
    if (module != null) {
      addFixForModule(node, moduleReferenceInfo, file, fixesCreator, module);
    }
  }

  private void addFixForModule(JSReferenceExpression node, ModuleReferenceInfo moduleReferenceInfo, VirtualFile file, FixesCreator fixesCreator, ForRequireModuleInfo module) {
    final ModuleType moduleType = module.getType();
    final VirtualFile moduleFile = module.getModuleFile();

    if (ModuleType.CORE_MODULE.equals(moduleType)) {
      // A core module fix is offered only when the reference name equals the module file's base
      // name.
      if (node.getReferenceName() != null && node.getReferenceName().equals(moduleFile.getNameWithoutExtension())) {
        fixesCreator.addFix(true, moduleReferenceInfo.getModuleName(), moduleFile.getNameWithoutExtension(), moduleFile, node, myModuleReferenceInfo);
      }
    } else if (ModuleType.NODE_MODULES_DIR.equals(moduleType)) {
      if (module.getModuleSourceRoot() != null) {
        // The package title is the source root's name, or its base name when the root is a file.
        final String title = module.getModuleSourceRoot().isDirectory() ? module.getModuleSourceRoot().getName() :
                             module.getModuleSourceRoot().getNameWithoutExtension();

        // The package's main file is required by title alone.
        if (module.isMainFile()) {
          fixesCreator.addFix(false, moduleReferenceInfo.getModuleName(), title, module.getModuleSourceRoot(), node, myModuleReferenceInfo);
        } else {
          // redirect path may be used
          final String redirectPath = computeRedirectPath(node, module);
          String actualPath = FileUtil.getRelativePath(module.getModuleSourceRoot().getPath(), module.getModuleFile().getPath(), '/');
          // When the file is what the redirect path points at, the title alone already reaches it.
          if (relPathsSame(actualPath, redirectPath, module.getModuleFile().getExtension())) {
            fixesCreator.addFix(false, moduleReferenceInfo.getModuleName(), title, module.getModuleFile(), node, myModuleReferenceInfo);
          } else if (actualPath != null && ! actualPath.startsWith("../")) {
            // A leading "./" becomes "/", so the next line adds no second separator.
            actualPath = actualPath.startsWith("./") ? actualPath.substring(1) : actualPath;
            actualPath = title + (actualPath.startsWith("/") ? actualPath : "/" + actualPath);
            fixesCreator.addFix(false, moduleReferenceInfo.getModuleName(), actualPath, module.getModuleFile(), node, myModuleReferenceInfo);
          }
        }
      }
    } else if (ModuleType.EXACT_PATH.equals(moduleType)) {
      // Exact-path modules are required relative to the edited file's directory.
      final String fromPath = getPath(file, module.getModuleFile());
      if (fromPath != null) {
        fixesCreator.addFix(false, moduleReferenceInfo.getModuleName(), fromPath, module.getModuleFile(), node, myModuleReferenceInfo);
      }
    }
  }

  @Nullable
  private static String computeRedirectPath(JSReferenceExpression node, ForRequireModuleInfo module) {
    String redirectPath = null;
    if (module.getMainFile() != null) {
      redirectPath = NodeModuleSearchUtil.getRedirectPathForModule(node.getProject(), module.getMainFile());
      if (redirectPath != null) {
        redirectPath = redirectPath.startsWith("./") ? redirectPath.substring(2) : redirectPath;
        redirectPath = redirectPath.endsWith("/") ? redirectPath.substring(0, redirectPath.length() - 1) : redirectPath;
        final VirtualFile res = VfsUtil.findRelativeFile(module.getModuleSourceRoot(), redirectPath);
        if (res != null && res.isDirectory()) {
          if (res.findChild("index.js") != null) {
            redirectPath += (redirectPath.endsWith("/") ? "" : "/") + "index.js";
          } else if (res.findChild("index.node") != null) {
            redirectPath += (redirectPath.endsWith("/") ? "" : "/") + "index.node";
          }
        }
      }
    }
    return redirectPath;
  }

  /**
   * Strips one leading "." and then one leading "/" from each path, then compares them as-is or
   * with the extension added. For example, lib/index.js against ./lib/index with ext js gives
   * lib/index, which plus .js matches, so true. Null input gives false.
   */
  static boolean relPathsSame(@Nullable String actualPath, @Nullable String redirectPath, @NotNull String exactPathExt) {
    if (actualPath == null || redirectPath == null) {
      return false;
    }
    actualPath = actualPath.startsWith(".") ? actualPath.substring(1) : actualPath;
    redirectPath = redirectPath.startsWith(".") ? redirectPath.substring(1) : redirectPath;
    actualPath = actualPath.startsWith("/") ? actualPath.substring(1) : actualPath;
    redirectPath = redirectPath.startsWith("/") ? redirectPath.substring(1) : redirectPath;

    return actualPath.equals(redirectPath) || actualPath.equals(redirectPath + "." + exactPathExt);
  }

  /**
   * Gathers fixes for one findFixes run; all fixes share the ES6 setting, the predefined files and
   * the quote style found on first use.
   */
  private static class FixesCreator {
    private final boolean myAddEs6;
    private final Set<VirtualFile> myPredefinedFiles;
    /**
     * Null until the first addFix that is not suppressed; isEmpty relies on this.
     */
    private List<LocalQuickFix> myList;
    private List<LocalQuickFix> mySecondWordList;
    /**
     * Fixes from the most recent addFix only, the ones withVar adjusts.
     */
    private List<ImportCommonJSModuleFix> myLastList;
    private Boolean mySingleQuotes;
    /**
     * Once true it stays true: later addFix calls add nothing and both getters return empty lists.
     */
    private boolean myForceNoFixes;

    private FixesCreator(boolean addEs6, @NotNull Set<VirtualFile> predefinedFiles) {
      myAddEs6 = addEs6;
      myPredefinedFiles = predefinedFiles;
    }

    public FixesCreator addFix(boolean coreModule,
                               @NotNull String title,
                               String path,
                               VirtualFile file,
                               @NotNull JSReferenceExpression node,
                               @NotNull ModuleReferenceInfo moduleReferenceInfo) {
      // A fix pointing into a predefined file suppresses every fix, including ones already
      // collected.
      if (myPredefinedFiles.contains(file) || myForceNoFixes) {
        myForceNoFixes = true;
        return this;
      }

      if (myList == null) {
        myList = new ArrayList<LocalQuickFix>();
      }
      myLastList = new SmartList<ImportCommonJSModuleFix>();
      addFixImpl(coreModule, title, path, node, myLastList, true);
      myList.addAll(myLastList);

      // With a tail, the second-word list gets the plain fixes plus copies carrying the chain; the
      // ES6 copy is made only when the chain has length 1.
      if (moduleReferenceInfo.haveTail()) {
        SmartList<ImportCommonJSModuleFix> withTail = new SmartList<ImportCommonJSModuleFix>();
        addFixImpl(coreModule, title, path, node, withTail, moduleReferenceInfo.getChain().length == 1);
        for (ImportCommonJSModuleFix fix : withTail) {
          fix.withTail(moduleReferenceInfo.getChain());
        }
        if (mySecondWordList == null) {
          mySecondWordList = new ArrayList<LocalQuickFix>();
        }
        mySecondWordList.addAll(myLastList);
        mySecondWordList.addAll(withTail);
      }

      return this;
    }

    /**
     * Unqualified top-level elements in predefined files count as already defined, so no import is
     * proposed.
     */
    public void checkResolve(@NotNull PsiElement element) {
      if (element.getContainingFile().isValid() &&
          myPredefinedFiles.contains(element.getContainingFile().getVirtualFile()) &&
          element instanceof JSQualifiedNamedElement && ((JSQualifiedNamedElement)element).getNamespace() == null) {
        myForceNoFixes = true;
      }
    }

    private void addFixImpl(boolean coreModule,
                            @NotNull String title,
                            String path,
                            @NotNull JSReferenceExpression node,
                            List<ImportCommonJSModuleFix> list,
                            boolean addEs6) {
      // The quote style is read once from the reference's file and reused for every later fix.
      if (mySingleQuotes == null) {
        mySingleQuotes = RequireFileQuotesCache.getInstance().isSingleQuotes(node.getContainingFile());
      }

      // ES6 import comes first, then exactly one require fix, core or local, so each call adds one
      // or two fixes.
      if (myAddEs6 && addEs6) {
        list.add(new ImportES6ModuleFix(node, title, coreModule, path, mySingleQuotes));
      }
      if (coreModule) {
        list.add(ImportNodeJsModuleFix.createImportSystemFix(title, node, path, mySingleQuotes));
      } else {
        list.add(ImportNodeJsModuleFix.createLocal(title, path, node, mySingleQuotes));
      }
    }

    public FixesCreator withVar(String name, String replaceVarName) {
      if (myLastList == null) return this;
      for (LocalQuickFix fix : myLastList) {
        // The cast holds because myLastList is only filled by addFixImpl with
        // ImportCommonJSModuleFix entries.
        ImportCommonJSModuleFix commonJSModuleFix = (ImportCommonJSModuleFix)fix;
        commonJSModuleFix.varIsDefinedInModule(name);
        if (replaceVarName != null) {
          commonJSModuleFix.setVarName(replaceVarName);
        }
      }
      return this;
    }

    public boolean isEmpty() {
      return myList == null;
    }

    public List<LocalQuickFix> getList() {
      return myForceNoFixes ? Collections.<LocalQuickFix>emptyList() : myList;
    }

    public List<LocalQuickFix> getSecondWordList() {
      return myForceNoFixes ? Collections.<LocalQuickFix>emptyList() : mySecondWordList;
    }
  }

  static String getPath(VirtualFile file, VirtualFile moduleFile) {
    // Gives a "/"-separated path from the edited file's directory to the module file, e.g.
    // /p/src/a.js to /p/src/util/c.js gives util/c.js, returned as ./util/c.js. Null when no
    // relative path exists; absolute results are returned as-is.
    String fromPath = FileUtil.getRelativePath(file.getParent().getPath(), moduleFile.getPath(), '/');
    if (fromPath == null) return null;
    if (new File(fromPath).isAbsolute()) {
      return fromPath;
    }
    // A path starting with "/" gets a "." in front so it stays relative.
    if (fromPath.startsWith("/")) {
      fromPath = "." + fromPath;
    }

    // relative paths are made explicit with a leading "./"
    if (fromPath.startsWith("./") || fromPath.startsWith("../")) {
      return fromPath;
    }
    return "./" + fromPath;
  }

}
