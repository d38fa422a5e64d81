/*
 * Reports unqualified names in plain JavaScript module files that do not resolve to anything
 * usable, and offers quick fixes that add a require() for a module able to supply them. The
 * visitor checks resolution against the Node.js globals library and NodeJsExecResolver, then
 * builds a ModuleInfo from the reference and the chain of member accesses above it. createFixes
 * looks up candidate modules: core modules, project child modules, or whatever the accessed member
 * resolves into. It then hands them through sortAndFilter and checkDefines before registering.
 * Per-file state (library files, main module root, names already reported) is cached in the
 * LocalInspectionToolSession under the three keys, so each is computed at most once per inspected
 * file.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.javascript.nodejs.ForRequireModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeCoreModulesManager;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.Convertor;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.jetbrains.nodejs.util.NodeModuleUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeModulesDependenciesInspection extends JSInspection {
  /**
   * Session cache of all files in the "Node.js Globals" library; filled by initPredefinedLibraries
   * with an empty set when the library is absent, so a non-null value means "already looked up".
   */
  private static final Key<Set<VirtualFile>> ourPredefinedLibrariesKey = Key.create("NodeJs.Predefined.Libraies");
  /**
   * Session cache of the main module root, wrapped in a Ref so that a null root is also cached and
   * findMainModuleRoot is not repeated.
   */
  private static final Key<Ref<VirtualFile>> ourModuleRoot = Key.create("NodeJs.Current.Module.Root");
  /**
   * Session set of variable names already reported in batch mode, used by checkDefines to report
   * each name once per file.
   */
  private static final Key<Set<String>> ourDefines = Key.create("NodeJs.Defined.Variables");

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return "Check node.js modules dependencies";
  }

  @NotNull
  @Override
  public String getGroupDisplayName() {
    return "Node.js";
  }

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSReferenceExpression(final JSReferenceExpression node) {
        // A file with no detected dialect is treated as plain JavaScript; any other dialect is
        // skipped.
        final DialectOptionHolder dialect = DialectDetector.dialectOfFile(node.getContainingFile());
        final boolean simpleJs = dialect == null || dialect.isJavaScript();
        if (!simpleJs) {
          return;
        }

        final VirtualFile file = session.getFile().getVirtualFile();
        final Project project = session.getFile().getProject();
        if (! NodeModuleUtil.isModuleFile(project, file)) return;

        // Only the head of a qualified chain is checked: for fs.readFile the visitor acts on fs,
        // and readFile itself is skipped here.
        final JSExpression qualifier = node.getQualifier();
        if (qualifier != null) {
          return;
        }
        final boolean noCompleteResolve = isNotResolved(node, session);

        final ProblemHighlightType unresolvedReferenceHighlightType = getUnresolvedReferenceHighlightType(node);
        // Assignment targets that getUnresolvedReferenceHighlightType marks as ERROR (ES5
        // definitions) are left alone; only references highlighted like an unknown symbol get a
        // fix.
        if (noCompleteResolve && ProblemHighlightType.LIKE_UNKNOWN_SYMBOL.equals(unresolvedReferenceHighlightType)) {
          final ModuleInfo moduleInfo = new ModuleInfo(node);
          // A null name means ModuleInfo collected no reference names, so there is nothing to
          // require.
          if (moduleInfo.getModuleName() == null) return;

          List<LocalQuickFix> fixes = createFixes(session, node, moduleInfo, file);
          if (fixes != null && ! fixes.isEmpty()) {
            fixes = sortAndFilter(fixes, moduleInfo);
            // Must run after sortAndFilter because it reads the variable name of the first fix in
            // the sorted order.
            if (! checkDefines(session, fixes)) return;
            holder.registerProblemForReference(node, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, "Module is not referenced by require()",
                                               fixes.toArray(new LocalQuickFix[fixes.size()]));
          } // else it is strange case, as unresolved - but can not find proper file
        }
      }
    };
  }

  /**
   * Returns true when the problem should be registered. On the fly it always is; in batch mode
   * only the first problem per variable name in a file is reported, so x used five times yields
   * one problem. The cast assumes every fix was made by ImportNodeJsModuleFix factories, as all
   * fixes built in this class are.
   */
  private boolean checkDefines(@NotNull final LocalInspectionToolSession session, @NotNull final List<LocalQuickFix> fixes) {
    if (myOnTheFly) return true;
    if (fixes.isEmpty()) return false;
    Set<String> data = session.getUserData(ourDefines);
    final String varName = ((ImportNodeJsModuleFix) fixes.get(0)).getVarName();
    if (data != null && data.contains(varName)) return false;
    data = data == null ? new HashSet<String>() : data;
    data.add(varName);
    session.putUserData(ourDefines, data);
    return true;
  }

  // sort by text and prefer strict matches to module when there's a sub-module suggestion
  private List<LocalQuickFix> sortAndFilter(@NotNull final List<LocalQuickFix> fixes, ModuleInfo moduleInfo) {
    Collections.sort(fixes, new Comparator<LocalQuickFix>() {
      @Override
      public int compare(LocalQuickFix o1, LocalQuickFix o2) {
        // Orders fixes alphabetically by their intention text.
        return ((IntentionAction) o1).getText().compareTo(((IntentionAction) o2).getText());
      }
    });

    // Keeps fixes whose require path is the module name or a sub-path of it: for name async, paths
    // async and async/lib/x stay, other/async is dropped. If none match, the full sorted list is
    // returned instead.
    final List<LocalQuickFix> sublist = new ArrayList<LocalQuickFix>();
    for (LocalQuickFix fix : fixes) {
      final String path = ((ImportNodeJsModuleFix)fix).getPath();
      if (path.equals(moduleInfo.getModuleName()) || path.startsWith(moduleInfo.getModuleName() + "/")) {
        sublist.add(fix);
      }
    }
    if (! sublist.isEmpty()) return sublist;
    return fixes;
  }

  /**
   * Idempotent: the first call per session stores the library files (or an empty set), later calls
   * return at once.
   */
  private void initPredefinedLibraries(@NotNull final LocalInspectionToolSession session) {
    final Set<VirtualFile> predefinedLibraries = session.getUserData(ourPredefinedLibrariesKey);
    if (predefinedLibraries != null) return;

    final PsiFile psiFile = session.getFile();

    final ScriptingLibraryModel library = JSLibraryManager.getInstance(psiFile.getProject()).getLibraryByName("Node.js Globals");
    if (library != null) {
      final Set<VirtualFile> files = library.getAllFiles();
      session.putUserData(ourPredefinedLibrariesKey, files);
    } else {
      session.putUserData(ourPredefinedLibrariesKey, Collections.<VirtualFile>emptySet());
    }
  }

  /**
   * Returns null when no fix can be offered: no main module root, a member access that does not
   * resolve, or no matching module. A bare name first tries a core module of that name (one system
   * fix), then a project child module of that name (one local fix).
   */
  @Nullable
  private List<LocalQuickFix> createFixes(final LocalInspectionToolSession session, final JSReferenceExpression node, final ModuleInfo moduleInfo,
                                          final VirtualFile file) {
    VirtualFile moduleRoot;
    Ref<VirtualFile> ref = session.getUserData(ourModuleRoot);
    if (ref == null) {
      final PsiFile psiFile = session.getFile();
      moduleRoot = NodeModuleUtil.findMainModuleRoot(psiFile.getProject(), psiFile.getVirtualFile());
      session.putUserData(ourModuleRoot, new Ref<VirtualFile>(moduleRoot));
    } else {
      moduleRoot = ref.get();
    }
    if (moduleRoot == null) return null;

    // Lazy accumulator: convert(fix) appends and returns the list, convert(null) just returns it,
    // which stays null if nothing was ever added.
    final Convertor<LocalQuickFix, List<LocalQuickFix>> result = new Convertor<LocalQuickFix, List<LocalQuickFix>>() {
      private List<LocalQuickFix> list;
      @Override
      public List<LocalQuickFix> convert(LocalQuickFix fix) {
        if (fix == null) return list;
        if (list == null) list = new ArrayList<LocalQuickFix>();
        list.add(fix);
        return list;
      }
    };

    // With a member access such as fs.readFile, candidates come only from where readFile resolves;
    // the bare-name lookup below is not tried.
    if (moduleInfo.getTopLevelInModuleRef() != null) {
      if (! findVariantsForMethods(node, moduleInfo, file, result, moduleRoot)) {
        return null;
      }
    } else {
      final String referenceName = node.getReferenceName();
      if (referenceName != null) {
        final NodeCoreModulesManager nodeCoreModulesManager = NodeCoreModulesManager.getInstance(node.getProject());
        final VirtualFile coreModule = nodeCoreModulesManager.findCoreModuleFileByName(referenceName, file);
        if (coreModule != null) {
          return result.convert(ImportNodeJsModuleFix.createImportSystemFix(referenceName, node, coreModule.getNameWithoutExtension()));
        }
        final VirtualFile byName = NodeModuleUtil.getProjectChildModuleByName(node.getProject(), moduleRoot, referenceName);
        if (byName != null) {
          return result.convert(ImportNodeJsModuleFix.createLocal(referenceName, referenceName, node));
        }
      }
    }
    return result.convert(null);
  }

  /**
   * Resolves the member reference and adds a fix for each valid target: a system fix if the target
   * is a core module library file, otherwise a fix chosen by addFixForModule when the file can be
   * required from moduleRoot. Returns false only when the member has no resolve results at all.
   */
  private boolean findVariantsForMethods(JSReferenceExpression node, ModuleInfo moduleInfo, VirtualFile file, Convertor<LocalQuickFix, List<LocalQuickFix>> result, VirtualFile moduleRoot) {
    final ResolveResult[] results = moduleInfo.getTopLevelInModuleRef().multiResolve(false);
    if (results.length == 0) return false;
    for (ResolveResult resolveResult : results) {
      if (resolveResult.isValidResult() && resolveResult.getElement() != null) {
        final VirtualFile targetFile = resolveResult.getElement().getContainingFile().getVirtualFile();
        if (NodeCoreModulesManager.getInstance(node.getProject()).isCoreModuleLibraryFile(targetFile)) {
          result.convert(ImportNodeJsModuleFix.createImportSystemFix(moduleInfo.getModuleName(), node, targetFile.getNameWithoutExtension()));
        } else {
          final ForRequireModuleInfo required = NodeModuleUtil.canBeRequired(node.getProject(), moduleRoot, targetFile);
          if (required != null) {
            addFixForModule(node, moduleInfo, file, result, required);
          }
        }
      }
    }
    return true;
  }

  /**
   * Chooses the require path by module type. A core module counts only if its file name equals the
   * referenced name. A node_modules entry uses the package name (directory name or file name
   * without extension), plus a sub-path when the target file is not the package entry point. An
   * exact path is made relative to the current file's directory.
   */
  private void addFixForModule(JSReferenceExpression node, ModuleInfo moduleInfo, VirtualFile file,
                              Convertor<LocalQuickFix, List<LocalQuickFix>> result, ForRequireModuleInfo module) {
    final ModuleType type = module.getType();
    final VirtualFile moduleRoot = module.getModuleFile();
    if (ModuleType.CORE_MODULE.equals(type) && (node.getReferenceName() != null) && node.getReferenceName().equals(moduleRoot.getNameWithoutExtension())) {
      result.convert(ImportNodeJsModuleFix.createImportSystemFix(moduleInfo.getModuleName(), node, moduleRoot.getNameWithoutExtension()));
    } else if (ModuleType.NODE_MODULES_DIR.equals(type)) {
      if (module.getModuleSourceRoot() != null) {
        String moduleName = module.getModuleSourceRoot().isDirectory() ? module.getModuleSourceRoot().getName() :
                            module.getModuleSourceRoot().getNameWithoutExtension();
        if (module.isMainFile()) {
          result.convert(ImportNodeJsModuleFix.createLocal(moduleInfo.getModuleName(),
                  moduleName, node));
        } else {
          // When the relative path matches the package's redirect target, the file is effectively
          // the entry point, so require(moduleName) suffices.
          String redirectPath = computeRedirectPath(node, module);
          String relPath = FileUtil.getRelativePath(module.getModuleSourceRoot().getPath(), module.getModuleFile().getPath(), '/');
          if (relPathsSame(relPath, redirectPath, module.getModuleFile().getExtension())) {
            result.convert(ImportNodeJsModuleFix.createLocal(moduleInfo.getModuleName(), moduleName, node));
          } else if (relPath != null) {
            // Paths that leave the package source root cannot be expressed as a package sub-path
            // and yield no fix. Example: root lodash, relPath fp/map.js gives lodash/fp/map.js.
            if (! relPath.startsWith("../")) {
              relPath = relPath.startsWith("./") ? relPath.substring(1) : relPath;
              relPath = moduleName + (relPath.startsWith("/") ? relPath : ("/" + relPath));
              result.convert(ImportNodeJsModuleFix.createLocal(moduleInfo.getModuleName(), relPath, node));
            }
          }
        }
      }
    } else if (ModuleType.EXACT_PATH.equals(type)) {
      final String exactPath = getPath(file, module.getModuleFile());
      if (exactPath != null) {
        result.convert(ImportNodeJsModuleFix.createLocal(moduleInfo.getModuleName(), exactPath, node));
      }
    }
  }

  /**
   * Trims the redirect path of the main file and resolves a directory to its index file. Example:
   * "./lib/" becomes "lib", and if lib holds index.js the result is "lib/index.js". Returns null
   * when there is no main file or no redirect.
   */
  @Nullable
  private String computeRedirectPath(JSReferenceExpression node, ForRequireModuleInfo module) {
    String redirectPath = null;
    if (module.getMainFile() != null) {
      redirectPath = NodeModuleSearchUtil.getRedirectPathForModule(node.getProject(), module.getMainFile());
      if (redirectPath != null) {
        redirectPath = redirectPath.startsWith("./") ? redirectPath.substring(2) : redirectPath;
        redirectPath = redirectPath.endsWith("/") ? redirectPath.substring(0, redirectPath.length() - 1) : redirectPath;
        final VirtualFile virtualFile = VfsUtil.findRelativeFile(module.getModuleSourceRoot(), redirectPath);
        if (virtualFile != null && virtualFile.isDirectory()) {
          if (virtualFile.findChild("index.js") != null) {
            redirectPath = redirectPath + (redirectPath.endsWith("/") ? "" : "/") + "index.js";
          } else if (virtualFile.findChild("index.node") != null) {
            redirectPath = redirectPath + (redirectPath.endsWith("/") ? "" : "/") + "index.node";
          }
        }
      }
    }
    return redirectPath;
  }

  /**
   * Compares two relative paths after dropping one leading "." and one leading "/", also accepting
   * path1 as path2 plus the extension. Example: "lib/index.js" and "lib/index" with ext js are the
   * same.
   */
  private boolean relPathsSame(@Nullable final String path1, @Nullable final String path2, @NotNull String ext2) {
    if (path1 == null || path2 == null) return false;
    String p1 = path1;
    String p2 = path2;
    p1 = p1.startsWith(".") ? p1.substring(1) : p1;
    p2 = p2.startsWith(".") ? p2.substring(1) : p2;
    p1 = p1.startsWith("/") ? p1.substring(1) : p1;
    p2 = p2.startsWith("/") ? p2.substring(1) : p2;
    return p1.equals(p2) || (p1.equals(p2 + "." + ext2 ));
  }

  /**
   * Builds a require path from the current file's directory to root: absolute paths are returned
   * unchanged, "/x" becomes "./x", "./" and "../" paths stay, anything else gets "./", so
   * util/a.js becomes ./util/a.js.
   */
  private String getPath(VirtualFile file, VirtualFile root) {
    final VirtualFile parent = file.getParent();
    String path = FileUtil.getRelativePath(parent.getPath(), root.getPath(), '/');
    if (path == null) return null;
    if (new File(path).isAbsolute()) return path;
    if (path.startsWith("/")) return "." + path;
    if (path.startsWith("./") || path.startsWith("../")) return path;
    return "./" + path;
  }

  /**
   * True when nothing resolves, false when the name comes from the Node.js globals; otherwise
   * NodeJsExecResolver decides whether the existing results count as resolved. The predefined set
   * must be initialised before isPredefined reads it.
   */
  private boolean isNotResolved(JSReferenceExpression node, final LocalInspectionToolSession session) {
    final ResolveResult[] results = node.multiResolve(false);
    if (results.length == 0) return true;

    initPredefinedLibraries(session);
    if (isPredefined(node, session, results)) return false;

    NodeJsExecResolver nodeJsExecResolver = new NodeJsExecResolver(node.getContainingFile());
    return !nodeJsExecResolver.checkResolveResults(node, results);
  }

  /**
   * First checks whether any valid resolve target lies in a predefined file; then searches the
   * symbol index in those files for a top-level symbol of the same name.
   */
  private boolean isPredefined(JSReferenceExpression node, final LocalInspectionToolSession session, final ResolveResult[] results) {
    final Set<VirtualFile> predefinedFiles = session.getUserData(ourPredefinedLibrariesKey);
    if (results.length > 0 && predefinedFiles != null && !predefinedFiles.isEmpty()) {
      for (ResolveResult result : results) {
        if (result.isValidResult() && result.getElement() != null &&
            predefinedFiles.contains(result.getElement().getContainingFile().getVirtualFile())) return true;
      }
    }
    if (node.getReferenceName() != null && predefinedFiles != null && !predefinedFiles.isEmpty()) {

      final GlobalSearchScope scope = GlobalSearchScope.filesScope(node.getProject(), predefinedFiles);
      // The processor stops on the first element with a null namespace, making processElements
      // return false, which the negation turns into "predefined".
      return !StubIndex.getInstance().processElements(JSSymbolIndex2.KEY, node.getReferenceName(), node.getProject(), scope, JSElement.class,
                                                      new Processor<JSElement>() {
                                                        @Override
                                                        public boolean process(JSElement element) {
                                                          if (element instanceof JSQualifiedNamedElement && ((JSQualifiedNamedElement)element).getNamespace() == null) {
                                                            return false;
                                                          }
                                                          return true;
                                                        }
                                                      });
    }
    return false;
  }

  /**
   * An unqualified name on the left of a definition in ES5 code gives ERROR; every other case
   * gives LIKE_UNKNOWN_SYMBOL.
   */
  private ProblemHighlightType getUnresolvedReferenceHighlightType(JSReferenceExpression referenceExpression) {
    if (referenceExpression.getQualifier() == null &&
        referenceExpression.getParent() instanceof JSDefinitionExpression &&
        JSResolveUtil.isEcmaScript5(referenceExpression)) {
      return ProblemHighlightType.ERROR;
    }
    return ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
  }

  /**
   * Describes a reference as a candidate module name plus the member chain accessed on it.
   */
  private static class ModuleInfo {
    private String myModuleName;
    private String myTopLevelMember;
    private JSReferenceExpression myTopLevelInModuleRef;
    private String[] myChain;
    private boolean myIsObject;

    /**
     * Walks up through enclosing reference expressions. For fs.readFile.call the chain is fs,
     * readFile, call; the reference reached when the chain holds one name (fs.readFile) becomes
     * the top-level member reference, the name is fs and the chain is readFile, call.
     */
    public ModuleInfo(final JSReferenceExpression node) {

      final List<String> chain = new ArrayList<String>();
      PsiElement current = node;
      while (current instanceof JSReferenceExpression) {
        if (chain.size() == 1) {
          myTopLevelInModuleRef = (JSReferenceExpression) current;
        }
        final String referenceName = ((JSReferenceExpression)current).getReferenceName();
        if (referenceName != null) {
          chain.add(referenceName);
        }
        current = current.getParent();
      }
      // When no name was collected, every field stays null and the visitor returns early.
      if (chain.isEmpty()) return;

      myModuleName = chain.get(0);

      if (chain.size() > 1) {
        myTopLevelMember = chain.get(1);
        final List<String> subList = chain.subList(1, chain.size());
        myChain = ArrayUtil.toStringArray(subList);
      }
    }

    public JSReferenceExpression getTopLevelInModuleRef() {
      return myTopLevelInModuleRef;
    }

    public String getModuleName() {
      return myModuleName;
    }

    public String getTopLevelMember() {
      return myTopLevelMember;
    }

    public String[] getChain() {
      return myChain;
    }
    public boolean isObject() {
      return myIsObject;
    }
  }
}
