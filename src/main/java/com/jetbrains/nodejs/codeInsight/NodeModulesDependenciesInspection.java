/*
 * Reports unqualified JavaScript references, in files tied to the Node.js globals library, that
 * resolve to nothing usable, flagging each as a missing require() call with import quick fixes.
 * The visitor first decides whether a reference is really unresolved, ruling out globals,
 * predefined-library symbols and whatever NodeJsExecResolver accepts. It then builds a ModuleInfo
 * from the member-access chain above the reference, and FixesCreator gathers candidates from core
 * modules, project modules and files that assign to exports. The predefined library files, core
 * modules and reported variable names are cached per session in user data, while the visitor keeps
 * the current node, its resolve results and ModuleInfo in fields that later helper calls read.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.javascript.nodejs.ForRequireModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.SmartList;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;
import com.jetbrains.nodejs.library.NodeGlobalsLibraryProvider;
import com.jetbrains.nodejs.util.NodeModuleUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inspection entry point; every check runs in the visitor built per inspection session.
 */
public class NodeModulesDependenciesInspection extends JSInspection {

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    // myOnTheFly is passed through so the visitor can report every occurrence in the editor but
    // deduplicate by variable name in batch runs.
    return new MyJSElementVisitor(session, holder, myOnTheFly);
  }

    /**
     * Sorts the list in place by quick-fix text, then keeps only quick fixes whose require path is
     * the module name itself or a sub-path of it, e.g. for module name "fs" the paths "fs" and
     * "fs/x" are kept but "fsx" is not. When nothing matches, the whole sorted list is returned,
     * so a non-empty input never yields an empty result. Every element must be both an
     * IntentionAction and an ImportJsModuleFix, or the casts throw.
     */
    private static List<LocalQuickFix> sortAndFilter(@NotNull List<LocalQuickFix> fixes, final ModuleInfo moduleInfo) {
        Collections.sort(fixes, new Comparator<LocalQuickFix>() {
            @Override
            public int compare(LocalQuickFix o1, LocalQuickFix o2) {
                return ((IntentionAction) o1).getText().compareTo(((IntentionAction) o2).getText());
            }
        });
        // Filtered copy; the caller gets either this or the sorted original, never a mix.
        List<LocalQuickFix> sublist = new ArrayList<LocalQuickFix>();
        for (LocalQuickFix fix : fixes) {
            String path = ((ImportJsModuleFix) fix).getPath();
            // The trailing "/" keeps modules that merely share a prefix with the name from
            // counting as matches.
            if (path.equals(moduleInfo.getModuleName()) || path.startsWith(moduleInfo.getModuleName() + "/")) {
                sublist.add(fix);
            }
        }
        return sublist.isEmpty() ? fixes : sublist;
    }

    /**
     * Accumulates import quick fixes across repeated addFix calls. myList holds all of them for
     * the reference itself, mySecondWordList holds those offered on the member-access references
     * above it, and myLastList holds only the batch from the latest addFix so that withVar can
     * mark just that batch.
     */
    private static class FixesCreator {
        /**
         * Stays null until the first addFix, which is how isEmpty tells whether any candidate was
         * found.
         */
        private List<LocalQuickFix> myList;
        /**
         * Filled only when the ModuleInfo has a non-empty chain; otherwise it stays null and no
         * quick fixes are registered on the tail references.
         */
        private List<LocalQuickFix> mySecondWordList;
        /**
         * Replaced, not appended to, on every addFix call.
         */
        private List<ImportJsModuleFix> myLastList;
        private final boolean myAddEs6;

        private FixesCreator(boolean es6) {
            myAddEs6 = es6;
        }

        /**
         * Creates one require quick fix, plus an ES6 import quick fix when enabled, and adds them
         * to myList. For a chained use such as foo.bar.baz it also builds a second batch marked
         * with the chain ["bar","baz"], offering the ES6 variant there only when the chain has a
         * single member. Returns this so callers can chain withVar.
         */
        public FixesCreator addFix(boolean system, @NotNull String moduleName, String fromPath, @NotNull JSReferenceExpression node, @NotNull ModuleInfo moduleInfo) {
            if (myList == null) {
                myList = new ArrayList<LocalQuickFix>();
            }
            // A fresh list each call keeps a later withVar from marking quick fixes produced by
            // earlier candidates.
            myLastList = new SmartList<ImportJsModuleFix>();
            addFixImpl(system, moduleName, fromPath, node, myLastList, true);
            myList.addAll(myLastList);
            if (moduleInfo.haveTail()) {
                SmartList<ImportJsModuleFix> fixes = new SmartList<ImportJsModuleFix>();
                addFixImpl(system, moduleName, fromPath, node, fixes, moduleInfo.getChain().length == 1);
                for (ImportJsModuleFix fix : fixes) {
                    fix.withTail(moduleInfo.getChain());
                }
                if (mySecondWordList == null) {
                    mySecondWordList = new ArrayList<LocalQuickFix>();
                }
                // The second-word list offers both the plain import and the tail-aware import, so
                // a tail reference can be resolved either way.
                mySecondWordList.addAll(myLastList);
                mySecondWordList.addAll(fixes);
            }
            return this;
        }

        /**
         * The ES6 variant is added before the require variant, so for each candidate it precedes
         * the require one until sortAndFilter reorders by text. system selects a core-module
         * require over a local one.
         */
        private void addFixImpl(boolean system, @NotNull String moduleName, String fromPath, @NotNull JSReferenceExpression node, List<ImportJsModuleFix> list, boolean withEs6) {
            if (myAddEs6 && withEs6) {
                list.add(new ImportES6ModuleFix(node, moduleName, system, fromPath));
            }
            if (system) {
                list.add(ImportNodeJsModuleFix.createImportSystemFix(moduleName, node, fromPath));
            } else {
                list.add(ImportNodeJsModuleFix.createLocal(moduleName, fromPath, node));
            }
        }

        /**
         * Flags the latest batch as importing a variable defined in the target module; the
         * tail-aware batch in mySecondWordList is not touched.
         */
        public FixesCreator withVar() {
            if (myLastList == null) return this;
            for (LocalQuickFix f : myLastList) {
                ((ImportJsModuleFix) f).varIsDefinedInModule();
            }
            return this;
        }

        /**
         * True only while addFix has never been called; a creator with calls always has a non-null
         * list.
         */
        public boolean isEmpty() {
            return myList == null;
        }

        /**
         * May return null when isEmpty is true, so callers check isEmpty first.
         */
        public List<LocalQuickFix> getList() {
            return myList;
        }

      public List<LocalQuickFix> getSecondWordList() {
        return mySecondWordList;
      }
    }

    /**
     * Describes how an unqualified reference is used through member access. For foo.bar.baz with
     * node at foo it holds module name "foo", top-level member "bar", chain ["bar","baz"], the
     * reference foo.bar as the top-level member reference, and [foo.bar, foo.bar.baz] as tail
     * references.
     */
    private static class ModuleInfo {
      private String myModuleName;
      private String myTopLevelMember;
      private JSReferenceExpression myTopLevelInModuleRef;
      private String[] myChain;
      private boolean myUsesPredefined;
      /**
       * Every enclosing reference expression except the starting node, in walk order, used to
       * register the problem on each longer chain too.
       */
      private List<JSReferenceExpression> myTailRef;

      public ModuleInfo(JSReferenceExpression node) {
        PsiElement current = node;
        myTailRef = new ArrayList<JSReferenceExpression>();
        List<String> parts = new ArrayList<String>();
        // Walks upward while parents are reference expressions, so a call or other expression ends
        // the chain, e.g. in foo.bar() the walk stops once foo.bar's parent is reached.
        while (current instanceof JSReferenceExpression) {
          if (current != node) {
            myTailRef.add((JSReferenceExpression) current);
          }
          // One collected name means current is the first enclosing reference, i.e. the one that
          // names the top-level member.
          if (parts.size() == 1) {
            myTopLevelInModuleRef = (JSReferenceExpression) current;
          }
          String referenceName = ((JSReferenceExpression) current).getReferenceName();
          if (referenceName != null) {
            parts.add(referenceName);
          }
          current = current.getParent();
        }
        // With no name at all the module name stays null and the visitor skips the reference.
        if (parts.isEmpty()) {
          return;
        }
        myModuleName = parts.get(0);
        if (parts.size() > 1) {
          myTopLevelMember = parts.get(1);
          // JsDefinedInObject decides, for the file's dialect, whether the first member counts as
          // predefined.
          myUsesPredefined = JsDefinedInObject.isPredefined(myTopLevelMember, DialectDetector.dialectOfFile(node.getContainingFile()));
          List<String> subList = parts.subList(1, parts.size());
          myChain = ArrayUtil.toStringArray(subList);
        }
        // A predefined first member is treated as not belonging to the module: with the member
        // reference and member cleared and an empty chain, haveTail is false and createFixes looks
        // the module up by name alone.
        if (myUsesPredefined) {
          myTopLevelMember = null;
          myTopLevelInModuleRef = null;
          myChain = new String[0];
        }
      }

      public List<JSReferenceExpression> getTailRef() {
        return myTailRef;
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

      /**
       * False both when the reference has no enclosing member access (chain null) and when the
       * chain was emptied for a predefined member.
       */
      public boolean haveTail() {
        return myChain != null && myChain.length > 0;
      }

      public boolean isUsesPredefined() {
        return myUsesPredefined;
      }
    }

  /**
   * Per-session visitor. visitJSReferenceExpression sets myNode, isNotResolved fills
   * myResolveResults and then myModuleInfo is built, and the later helpers read these fields, so
   * they are only meaningful during one visit.
   */
  private static class MyJSElementVisitor extends JSElementVisitor {
    /**
     * Lazily filled by initPredefinedLibraries; its presence in the session marks that both this
     * set and the core-module collection have been computed.
     */
    private static final Key<Set<VirtualFile>> ourPredefinedLibrariesKey = Key.create("NodeJs.Predefined.Libraies");
    private static final Key<Collection<VirtualFile>> ourNodeCoreModulesKey = Key.create("NodeJs.Core.Modules");
    /**
     * Variable names already reported in non-on-the-fly runs, used by checkDefines to report each
     * name once per session.
     */
    private static final Key<Set<String>> ourDefines =  Key.create("NodeJs.Defined.Variables");
    private final LocalInspectionToolSession mySession;
    private final ProblemsHolder myHolder;
    private final boolean myOnTheFly;
    /**
     * Written by isNotResolved and later read by isPredefined and findMatchingExports for the same
     * node.
     */
    private ResolveResult[] myResolveResults;
    private JSReferenceExpression myNode;
    private ModuleInfo myModuleInfo;

    public MyJSElementVisitor(LocalInspectionToolSession session, ProblemsHolder holder, boolean onTheFly) {
      mySession = session;
      myHolder = holder;
      myOnTheFly = onTheFly;
    }

    @Override
    public void visitJSReferenceExpression(JSReferenceExpression node) {
      // Assigned before any early return so that the helpers always see the node being visited.
      myNode = node;
      if (!DialectDetector.isJavaScript(node.getContainingFile())) {
        return;
      }
      final VirtualFile file = mySession.getFile().getVirtualFile();

      // Only files associated with the Node.js globals library are checked; other JavaScript files
      // get no require suggestions.
      if (!NodeGlobalsLibraryProvider.isAssociatedWithNodeGlobalsLibrary(mySession.getFile())) {
        return;
      }

      final JSExpression qualifier = node.getQualifier();
      if (qualifier != null) {
        return;
      }

      // Resolution is computed before the highlight type, but both must agree before anything is
      // reported.
      final boolean noCompleteResolve = isNotResolved();
      final ProblemHighlightType unresolvedReferenceHighlightType = getUnresolvedReferenceHighlightType(node);
      // The ERROR case (an unqualified ES5 definition target) is excluded, so only references
      // shown as unknown symbols get require suggestions.
      if (noCompleteResolve && ProblemHighlightType.LIKE_UNKNOWN_SYMBOL.equals(unresolvedReferenceHighlightType)) {
        myModuleInfo = new ModuleInfo(node);
        // A reference without a name cannot be mapped to a module.
        if (myModuleInfo.getModuleName() == null) return;

        FixesCreator fixesCreator = createFixes(mySession, node, file);

        if (fixesCreator != null && !fixesCreator.isEmpty()) {
          List<LocalQuickFix> list = fixesCreator.getList();
          list = sortAndFilter(list, myModuleInfo);
          // The problem is registered on the reference itself with the main list, and then on
          // every tail reference with the second-word list, which is sorted and filtered
          // separately.
          if (checkDefines(mySession, list)) {
            myHolder.registerProblemForReference(node,
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                    "require() call is missing",
                    list.toArray(new LocalQuickFix[list.size()]));
            // Non-null only when some addFix call saw a non-empty chain.
            List<LocalQuickFix> secondWordList = fixesCreator.getSecondWordList();
            if (secondWordList != null) {
              secondWordList = sortAndFilter(secondWordList, myModuleInfo);
              List<JSReferenceExpression> tailRef = myModuleInfo.getTailRef();
              for (JSReferenceExpression expression : tailRef) {
                myHolder.registerProblemForReference(expression,
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                        "require() call is missing",
                        secondWordList.toArray(new LocalQuickFix[secondWordList.size()]));
              }
            }
          }
        }
      }
    }

    /**
     * Returns true when the reference has no resolve results, and false when a result is a
     * definition in the "global" namespace or a predefined-library symbol. Otherwise the outcome
     * is left to NodeJsExecResolver, and the reference counts as unresolved when it rejects the
     * results. Also stores the results in myResolveResults for later use.
     */
    private boolean isNotResolved() {
      myResolveResults = myNode.multiResolve(false);
      // No results at all is unresolved without consulting the other checks.
      if (myResolveResults.length == 0) return true;
      for (ResolveResult result : myResolveResults) {
        if (result.getElement() != null) {
          if (result.getElement() instanceof JSDefinitionExpression) {
            JSQualifiedName qualifier = ((JSDefinitionExpression) result.getElement()).getNamespace();
            if (qualifier != null) {
              // Something defined on the global object, e.g. global.foo = ..., counts as resolved.
              if ("global".equals(qualifier.getName())) return false;
            }
          }
        }
      }

      // Must run before isPredefined, which reads the set this fills into the session.
      initPredefinedLibraries();

      if (isPredefined()) return false;

      // NodeJsExecResolver gets the last say over results that are neither globals nor predefined.
      NodeJsExecResolver resolver = new NodeJsExecResolver(myNode.getContainingFile());
      return !resolver.checkResolveResults(myNode, myResolveResults);
    }

    /**
     * True when a valid resolve result lives in a predefined library file, or when the stub index
     * holds a top-level symbol of this name (a qualified named element with no namespace) in those
     * files. An empty or missing set always gives false.
     */
    private boolean isPredefined() {
      Set<VirtualFile> predefinedFiles = mySession.getUserData(ourPredefinedLibrariesKey);
      if (myResolveResults.length > 0 && predefinedFiles != null && !predefinedFiles.isEmpty()) {
        for (ResolveResult result : myResolveResults) {
          if (result.isValidResult() && result.getElement() != null && predefinedFiles.contains(result.getElement()
                                                                                           .getContainingFile()
                                                                                           .getVirtualFile())) {
            return true;
          }
        }
      }
      // Second check by name covers references whose resolve results did not point into predefined
      // files.
      if (myNode.getReferenceName() != null && predefinedFiles != null && !predefinedFiles.isEmpty()) {
        GlobalSearchScope scope = GlobalSearchScope.filesScope(myNode.getProject(), predefinedFiles);
        // The processor stops on the first namespace-less qualified element; processElements then
        // returns false, which the negation turns into true. Any other element lets the search
        // continue.
        return !StubIndex.getInstance().processElements(JSSymbolIndex2.KEY, myNode.getReferenceName(), myNode.getProject(), scope, JSElement.class,
                                                        new Processor<JSElement>() {
                                                          public boolean process(JSElement element) {
                                                            if (element instanceof JSQualifiedNamedElement) {
                                                              if (((JSQualifiedNamedElement)element).getNamespace() == null) {
                                                                return false;
                                                              }
                                                            }
                                                            return true;
                                                          }
                                                        });
      }
      return false;
    }

    /**
     * Returns ERROR for an unqualified reference whose parent is a definition expression in ES5
     * code, such as the target of x = 1; everything else gets LIKE_UNKNOWN_SYMBOL.
     */
    private ProblemHighlightType getUnresolvedReferenceHighlightType(JSReferenceExpression node) {
      return node.getQualifier() == null && node.getParent() instanceof JSDefinitionExpression && JSResolveUtil.isEcmaScript5(node) ?
             ProblemHighlightType.ERROR :
             ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
    }

    /**
     * Decides whether to register the problem. On the fly it always does; in batch runs only the
     * first reference to a given variable name in the session is reported, e.g. two unresolved
     * uses of the same name yield one problem. An empty list never registers.
     */
    private boolean checkDefines(@NotNull LocalInspectionToolSession session, @NotNull List<LocalQuickFix> fixes) {
      // The editor must highlight every occurrence, so no deduplication is applied there.
      if (myOnTheFly) return true;
      if (fixes.isEmpty()) return false;
      Set<String> data = session.getUserData(ourDefines);
      // The name is taken from the first quick fix after sorting, cast to ImportNodeJsModuleFix.
      String varName = ((ImportNodeJsModuleFix) fixes.get(0)).getVarName();
      if (data != null && data.contains(varName)) return false;
      data = data == null ? new HashSet<String>() : data;
      data.add(varName);
      session.putUserData(ourDefines, data);
      return true;
    }

    /**
     * Runs the library scan once per session: gathers files of all predefined libraries mapped to
     * the project plus the core JavaScript predefined files, then stores them together with the
     * Node core module files.
     */
    private void initPredefinedLibraries() {
      Set<VirtualFile> predefinedLibraries = mySession.getUserData(ourPredefinedLibrariesKey);
      // A stored set, even an empty one, means the scan already ran.
      if (predefinedLibraries != null) return;
      predefinedLibraries = new HashSet<VirtualFile>();
      PsiFile psiFile = mySession.getFile();
      JSLibraryManager jsLibraryManager = JSLibraryManager.getInstance(psiFile.getProject());
      Set<ScriptingLibraryModel> libraries = JSPredefinedLibraryProvider.getAllPredefinedLibraries(psiFile.getProject());
      for (ScriptingLibraryModel l : libraries) {
        if (jsLibraryManager.getLibraryMappings().isAssociatedWithProject(l.getName())) {
          predefinedLibraries.addAll(l.getAllFiles());
        }
      }
      predefinedLibraries.addAll(JSCorePredefinedLibrariesProvider.getJavaScriptCorePredefinedLibraryFiles());
      mySession.putUserData(ourPredefinedLibrariesKey, predefinedLibraries);
      mySession.putUserData(ourNodeCoreModulesKey, NodeCoreModulesManager.getInstance(psiFile.getProject()).getCoreModules());
    }

    /**
     * Returns null when there is no main module root or the top-level member does not resolve;
     * otherwise a creator that may still be empty. Member chains are looked up through the
     * member's declarations, and bare names go in order to a core module of that name, a project
     * child module whose file name matches, and then to anything exporting the name.
     */
    @Nullable
    private FixesCreator createFixes(LocalInspectionToolSession session, JSReferenceExpression node, VirtualFile file) {
      VirtualFile moduleRoot = NodeModuleUtil.getMainModuleRoot(session);
      if (moduleRoot == null) {
        return null;
      }
      boolean supportsEs6 = DialectDetector.isES6(node);
      final FixesCreator fixesCreator = new FixesCreator(supportsEs6);
      // A non-null member reference means the name was used as foo.bar with a non-predefined bar,
      // so the search follows bar rather than foo.
      if (myModuleInfo.getTopLevelInModuleRef() != null) {
          if (!findVariantsForMethods(node, myModuleInfo, file, fixesCreator, moduleRoot)) {
              return null;
          }
      }
      else {
        String referenceName = node.getReferenceName();
        if (referenceName != null) {
          VirtualFile coreModule = NodeCoreModulesManager.getInstance(node.getProject()).findCoreModuleFileByName(referenceName, file);
          if (coreModule != null) {
            // A core module match wins immediately, e.g. a bare fs gives a system require of the
            // core module file's name.
            return fixesCreator.addFix(true, referenceName, coreModule.getNameWithoutExtension(), node, myModuleInfo);
          }
          else {
            VirtualFile byName = NodeModuleUtil.getProjectChildModuleByName(node.getProject(), moduleRoot, referenceName);
            // The name check rejects a found module whose file name differs from the reference.
            if (byName != null && byName.getNameWithoutExtension().equals(referenceName)) {
              // file in project with reference name
              return fixesCreator.addFix(false, referenceName, referenceName, node, myModuleInfo);
            }
            else {
              // try to find matching module
              return findMatchingExports(session, referenceName, node, myModuleInfo, fixesCreator, moduleRoot);
            }
          }
        }
      }
      // Reached for the member-chain case, or with an empty creator when the reference has no
      // name.
      return fixesCreator;
    }

    /**
     * First examines each valid resolve result for an export. Only when none exports anything and
     * the name is longer than 3 characters, e.g. "path" but not "fs", does it scan the whole
     * symbol index for that name, including core module files. Returns the creator it was given.
     */
    private FixesCreator findMatchingExports(LocalInspectionToolSession session, String referenceName, JSReferenceExpression node, final ModuleInfo info, final FixesCreator creator, final VirtualFile moduleRoot) {
      boolean somethingFound = false;
      for (ResolveResult result : myResolveResults) {
        if (result.isValidResult()) {
          PsiElement element = result.getElement();
          somethingFound |= processPossibleMatch(element, info, creator, moduleRoot);
        }
      }
      // The length limit keeps very short names from triggering a project-wide index scan.
      if (!somethingFound && referenceName.length() > 3) {
        Project project = node.getProject();
        Collection<VirtualFile> coreModules = session.getUserData(ourNodeCoreModulesKey);

        GlobalSearchScope allScope = GlobalSearchScope.allScope(project);
        if (coreModules != null) {
          // Core module files are added to the scope since they may lie outside the project's
          // all-scope.
          allScope = allScope.union(GlobalSearchScope.filesScope(project, coreModules));
        }

        // Every index hit is processed and the processor always returns true, so the scan never
        // stops early; its found flag is ignored.
        StubIndex.getInstance().processElements(JSSymbolIndex2.KEY, referenceName, project, allScope, JSElement.class, new Processor<JSElement>() {
          public boolean process(JSElement element) {
            processPossibleMatch(element, info, creator, moduleRoot);
            return true;
          }
        });
      }
      return creator;
    }

    /**
     * Returns true when the element is exported from its file. An exports.x definition qualifies
     * directly, a reference qualifies when it is the right side of an assignment to exports or
     * module.exports, and a variable qualifies when any reference to it in its own file does.
     * Invalid elements give false.
     */
    private boolean processPossibleMatch(final PsiElement element, final ModuleInfo info, final FixesCreator creator, final VirtualFile moduleRoot) {
      if (!element.isValid() || !element.getContainingFile().isValid()) return false;
      // A one-element array lets the anonymous processor below update the flag.
      final boolean[] somethingFound = new boolean[1];
      if (element instanceof JSDefinitionExpression) {
        JSDefinitionExpression definition = (JSDefinitionExpression) element;
        JSQualifiedName namespace = definition.getNamespace();
        // Only the namespace name is checked, so any definition qualified by exports, such as
        // exports.foo, is accepted.
        if (namespace != null && "exports".equals(namespace.getName())) {
          addFixFromFile(myNode, info, myNode.getContainingFile().getVirtualFile(), creator, moduleRoot, definition.getContainingFile());
          creator.withVar();
          somethingFound[0] = true;
        }
      }
      else if (element instanceof JSReferenceExpression) {
        somethingFound[0] |= checkReference(myNode, info, creator, moduleRoot, (JSReferenceExpression) element, element);
      }
      else if (element instanceof JSVariable) {
        // References are searched only inside the variable's own file, since the export assignment
        // must be in that file.
        LocalSearchScope scope = new LocalSearchScope(element.getContainingFile());
        Query<PsiReference> search = ReferencesSearch.search(element, scope);
        search.forEach(new Processor<PsiReference>() {
          public boolean process(PsiReference reference) {
            if (reference instanceof JSReferenceExpression) {
              somethingFound[0] |= checkReference(myNode, info, creator, moduleRoot, (JSReferenceExpression) reference, element);
            }
            return true;
          }
        });
      }
      return somethingFound[0];
    }

    /**
     * Accepts item only when it is the right operand of an assignment whose left side reads
     * exactly "exports" or "module.exports", e.g. module.exports = foo. The quick fix then targets
     * the file of psiElement, which for a variable is its declaration file.
     */
    private boolean checkReference(JSReferenceExpression node, ModuleInfo info, FixesCreator creator, VirtualFile moduleRoot, JSReferenceExpression item, PsiElement psiElement) {
      PsiElement parent = item.getParent();
      // Being on the left side or elsewhere in an assignment does not count as exporting.
      if (parent instanceof JSAssignmentExpression && ((JSAssignmentExpression) parent).getROperand().equals(item)) {
        JSDefinitionExpression definitionExpression = ((JSAssignmentExpression) parent).getDefinitionExpression();
        if (definitionExpression != null) {
          String definitionText = definitionExpression.getText();
          // A plain text comparison, so spacing or other forms of the left side are not
          // recognised.
          if ("exports".equals(definitionText) || "module.exports".equals(definitionText)) {
            addFixFromFile(node, info, node.getContainingFile().getVirtualFile(), creator, moduleRoot, psiElement.getContainingFile());
            creator.withVar();
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Resolves the top-level member (bar in foo.bar) and adds a quick fix for each file declaring
     * it. Returns false only when the member has no resolve results at all, which makes
     * createFixes give up; invalid results are skipped but still count.
     */
    private boolean findVariantsForMethods(JSReferenceExpression node, ModuleInfo moduleInfo, VirtualFile file, FixesCreator fixesCreator, VirtualFile moduleRoot) {
      ResolveResult[] results = moduleInfo.getTopLevelInModuleRef().multiResolve(false);
      if (results.length == 0) {
        return false;
      }
      for (ResolveResult resolveResult : results) {
        if (resolveResult.isValidResult() && resolveResult.getElement() != null) {
          addFixFromFile(node, moduleInfo, file, fixesCreator, moduleRoot, resolveResult.getElement().getContainingFile());
        }
      }
      return true;
    }

    /**
     * Turns a target file into a quick fix. Core module library files give a system require named
     * after the file; other files are added only when NodeModuleUtil.canBeRequired accepts them.
     */
    private void addFixFromFile(JSReferenceExpression node, ModuleInfo moduleInfo, final VirtualFile file, final FixesCreator fixesCreator, VirtualFile moduleRoot, PsiFile targetPsiFile) {
      VirtualFile targetFile = targetPsiFile.getVirtualFile();
      // A file never suggests requiring itself.
      if (file.equals(targetFile)) return;
      if (NodeCoreModulesManager.getInstance(node.getProject()).isCoreModuleLibraryFile(targetFile)) {
        fixesCreator.addFix(true, moduleInfo.getModuleName(), targetFile.getNameWithoutExtension(),
                node, myModuleInfo);
      } else {
          // A null result means the target cannot be reached by require from the main module root,
          // and no quick fix is added.
          ForRequireModuleInfo required = NodeModuleUtil.canBeRequired(node.getProject(), moduleRoot, targetPsiFile);

          if (required != null) {
            addFixForModule(node, moduleInfo, file, fixesCreator, required);
          }
      }
    }

    /**
     * Builds the require path from the module's type. CORE_MODULE gives a system require only when
     * the reference name equals the module file's name. NODE_MODULES_DIR uses the package name, or
     * name plus sub-path for non-main files. EXACT_PATH uses a path relative to the current file;
     * other types add nothing.
     */
    private void addFixForModule(JSReferenceExpression node, ModuleInfo moduleInfo, VirtualFile file, FixesCreator fixesCreator, ForRequireModuleInfo module) {
        final ModuleType type = module.getType();
        final VirtualFile moduleRoot = module.getModuleFile();
        // A core module that the reference does not name directly adds nothing.
        if (ModuleType.CORE_MODULE.equals(type) && node.getReferenceName() != null && node.getReferenceName().equals(moduleRoot.getNameWithoutExtension())) {
            fixesCreator.addFix(true, moduleInfo.getModuleName(), moduleRoot.getNameWithoutExtension(), node, myModuleInfo);
        } else if (ModuleType.NODE_MODULES_DIR.equals(type)) {
            if (module.getModuleSourceRoot() != null) {
                // A directory root is named as is, while a single-file root drops its extension.
                String moduleName = module.getModuleSourceRoot().isDirectory() ? module.getModuleSourceRoot().getName() : module.getModuleSourceRoot().getNameWithoutExtension();
                if (module.isMainFile()) {
                    fixesCreator.addFix(false, moduleInfo.getModuleName(), moduleName, node, myModuleInfo);
                } else {
                    // When the file is what the package's redirect path points to, requiring just
                    // the package name is enough; otherwise the sub-path is appended, e.g. root
                    // dir lodash with file fp/map.js gives lodash/fp/map.js.
                    String redirectPath = computeRedirectPath(node, module);
                    String relPath = FileUtil.getRelativePath(module.getModuleSourceRoot().getPath(), module.getModuleFile().getPath(), '/');
                    // The module file's extension lets a redirect written without one still match.
                    if (relPathsSame(relPath, redirectPath, module.getModuleFile().getExtension())) {
                        fixesCreator.addFix(false, moduleInfo.getModuleName(), moduleName, node, myModuleInfo);
                    } else if (relPath != null && !relPath.startsWith("../")) {
                        relPath = relPath.startsWith("./") ? relPath.substring(1) : relPath;
                        relPath = moduleName + (relPath.startsWith("/") ? relPath : ("/" + relPath));
                        fixesCreator.addFix(false, moduleInfo.getModuleName(), relPath, node, myModuleInfo);
                    }
                }
            }
        } else if (ModuleType.EXACT_PATH.equals(type)) {
            String exactPath = getPath(file, module.getModuleFile());
            if (exactPath != null) {
                fixesCreator.addFix(false, moduleInfo.getModuleName(), exactPath, node, myModuleInfo);
            }
        }
    }

    /**
     * Normalises the redirect path for the module's main file: strips a leading "./" and a
     * trailing "/", then, if it names a directory under the source root, appends index.js, or else
     * index.node, when present. Example: "./lib/" becomes "lib" and then "lib/index.js". Returns
     * null without a main file or redirect.
     */
    @Nullable
    private String computeRedirectPath(JSReferenceExpression node, ForRequireModuleInfo module) {
        String redirectPath = null;
        if (module.getMainFile() != null) {
            redirectPath = NodeModuleSearchUtil.getRedirectPathForModule(node.getProject(), module.getMainFile());
            if (redirectPath != null) {
                redirectPath = redirectPath.startsWith("./") ? redirectPath.substring(2) : redirectPath;
                redirectPath = redirectPath.endsWith("/") ? redirectPath.substring(0, redirectPath.length()-1) : redirectPath;
                VirtualFile virtualFile = VfsUtil.findRelativeFile(module.getModuleSourceRoot(), redirectPath);
                // A directory with neither index file keeps the bare directory path.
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
     * Compares two relative paths after stripping one leading "." and then one leading "/" from
     * each. Example: "lib/index.js" against "./lib/index" with ext2 "js" becomes "lib/index.js"
     * against "lib/index", which matches through the appended extension. Either path null gives
     * false.
     */
    private boolean relPathsSame(@Nullable String path1, @Nullable String path2, @NotNull String ext2) {
        if (path1 == null || path2 == null) return false;
        path1 = path1.startsWith(".") ? path1.substring(1) : path1;
        path2 = path2.startsWith(".") ? path2.substring(1) : path2;
        path1 = path1.startsWith("/") ? path1.substring(1) : path1;
        path2 = path2.startsWith("/") ? path2.substring(1) : path2;
        return path1.equals(path2) || path1.equals(path2 + "." + ext2);
    }

    /**
     * Returns the module file's path relative to the current file's directory, in require form.
     * Example: "lib/util.js" becomes "./lib/util.js", while "../x.js" is kept. Null when no
     * relative path exists.
     */
    private String getPath(VirtualFile file, VirtualFile root) {
        String path = FileUtil.getRelativePath(file.getParent().getPath(), root.getPath(), '/');
        if (path == null) return null;
        // An absolute path is returned unchanged, without a "./" prefix.
        if (new File(path).isAbsolute()) return path;
        else {
            if (path.startsWith("/")) return "." + path;
            // A bare relative path needs "./" or require would treat it as a package name.
            if (!path.startsWith("./") &&  !path.startsWith("../")) return "./" + path;
            return path;
        }
    }
  }
}
