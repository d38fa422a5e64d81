/*
 * Quick fix that adds a module import statement, built by a subclass, to a JavaScript file; it
 * runs either as an editor intention (invoke) or as an inspection fix (applyFix). Both paths lead
 * to invokeAction. That method scans the file's leading statements to fill myLastRequireElement
 * and myLastImportElement, lets the subclass pick an anchor through getLastImport, and inserts the
 * new statement after that anchor or at the top of the file. If withTail was set, the qualified
 * reference at the caret is then shortened to its last tail segment, and highlighting is
 * restarted.
 */
package com.jetbrains.nodejs.codeInsight;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.javascript.nodejs.RequireFileQuotesCache;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ImportJsModuleFix implements LocalQuickFix, HintAction, HighPriorityAction {

  @NotNull
  protected final String myModuleName;
  protected final boolean myIsSystem;
  @Nullable
  protected final String myPath;
  protected final boolean mySingleQuotes;
  protected final String myVarName;

  /**
   * Set through varIsDefinedInModule and withTail, which return this so they can be chained after
   * construction; within this class only myWithTail is read.
   */
  protected boolean myIsSingleWord;
  protected String[] myWithTail;
  /**
   * Reset and refilled by every findLastRequireInBeginning scan, so getLastImport in a subclass
   * always sees the current file's leading statements.
   */
  protected PsiElement myLastRequireElement;
  protected PsiElement myLastImportElement;


  protected ImportJsModuleFix(@NotNull JSReferenceExpression node, @NotNull String moduleName, boolean isSystem, @Nullable String path) {
    // The quote style is looked up once, for the file holding the reference, when the fix is built
    // rather than when it is applied.
    mySingleQuotes = RequireFileQuotesCache.getInstance().isSingleQuotes(node.getContainingFile());

    myModuleName = moduleName;
    myIsSystem = isSystem;
    myPath = path;
    myVarName = node.getReferenceName();
  }

  public ImportJsModuleFix varIsDefinedInModule() {
    myIsSingleWord = true;
    return this;
  }
  
  public ImportJsModuleFix withTail(@NotNull String[] tail) {
    myWithTail = tail;
    return this;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    // The element under the caret is needed; if there is none, nothing is inserted at all.
    final int offset = editor.getCaretModel().getOffset();
    final  PsiElement element = file.findElementAt(offset);
    if (element != null) {
      invokeAction(file, element, editor);
    }
  }

  private void invokeAction(PsiFile file, PsiElement element, Editor editor) {
    final PsiElement last = findLastRequireInBeginning(file);
    final PsiElement created = createRequire(file.getProject());

    // Without an anchor the statement goes before the first child, or becomes the only child of an
    // empty file.
    if (last == null) {    
      final PsiElement child = file.getFirstChild();
      if (child == null) {
        file.add(created);
      } else {
        file.addBefore(created, child);
      }
    } else {
      file.addAfter(created, last);
    }

    doSomethingWithCurrentFile(file, element, editor);

    // Restarting analysis reruns highlighting on the changed file so the now-imported reference is
    // checked again.
    DaemonCodeAnalyzer.getInstance(file.getProject()).restart(file);
  }

  protected void doSomethingWithCurrentFile(PsiFile file, PsiElement element, Editor editor) {
    // With no tail, the inserted import is the whole fix.
    if (myWithTail == null) return;

    final PsiElement current = getWholeReferenceElement(element);

    if (current == null) return;
    // The last segment is parsed in a throwaway JavaScript file to get a real PSI node for
    // replace; e.g. module "m" with tail {"a","b"} turns the reference "m.a.b" into "b".
    final PsiFile dummy = createDummyFile(file.getProject(), myWithTail[myWithTail.length - 1]);

    final PsiElement replace = current.replace(dummy.getFirstChild());

    // applyFix passes a null editor, so the caret moves only on the intention path.
    if (editor != null) {
      editor.getCaretModel().moveToOffset(replace.getTextRange().getEndOffset());
    }
  }

  @Nullable
  protected abstract PsiElement getLastImport();

  @NotNull
  protected String getWholeReference() {
    // Reached here only after myWithTail was checked non-null; "m" with {"a","b"} gives "m.a.b".
    return new StringBuilder(myModuleName).append(".").append(StringUtil.join(myWithTail, ".")).toString();
  }

  @Nullable
  protected PsiElement getWholeReferenceElement(PsiElement element) {
    PsiElement current = element;
    final String wholeText = getWholeReference();

    while (current != null) {
      // Text only grows while walking up the parents, so once it is longer than the target no
      // higher element can match.
      if (current.getText().length() > wholeText.length()) return null;
      if (wholeText.equals(current.getText()) && current instanceof JSReferenceExpression) break;
      current = current.getParent();
    }
    if (current == null) return null;
    return current;
  }


  protected abstract PsiElement createRequire(Project project);

  protected static PsiFile createDummyFile(Project project, String text) {
    PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    return psiFileFactory.createFileFromText("dummy." + JavaScriptFileType.INSTANCE.getDefaultExtension(), JavaScriptFileType.INSTANCE, text);
  }

  private PsiElement findLastRequireInBeginning(PsiFile file) {
    myLastRequireElement = null;
    myLastImportElement = null;

    // Only the leading run of top-level children is examined: ES6 imports keep the scan going, a
    // var statement is checked and then stops it, and any other kind of child stops it at once.
    for (PsiElement element : file.getChildren()) {
      if (element instanceof JSVarStatement) {
        for (JSVariable var : ((JSVarStatement)element).getVariables()) {
          final JSExpression expression = var.getInitializer();
          // This matches a one-argument call such as var fs = require('fs'); the whole var
          // statement, not the variable, is recorded as the require anchor.
          if (expression instanceof JSCallExpression &&
                      ((JSCallExpression)expression).getArguments().length == 1) {

            for (PsiElement child : expression.getChildren()) {
              if (child instanceof JSReferenceExpression &&
                  "require".equals(((JSReferenceExpression)child).getReferenceName())) {
                myLastRequireElement = element;
              }
            }
          }
        }
        // only the first variable statement is inspected
        break;
      } else if (element instanceof ES6ImportDeclaration) {
        myLastImportElement = element;
      } else break;
    }

    return getLastImport();
  }

  public boolean showHint(@NotNull Editor editor) {
    return false;
  }

  public String getPath() {
    return myPath;
  }

  public String getVarName() {
    return myVarName;
  }

  @Override
  public boolean startInWriteAction() {
    // Both invoke and applyFix change the PSI tree, which requires a write action.
    return true;
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    return ImportNodeJsModuleFix.class.getSimpleName();
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Node.js";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    if (element instanceof JSReferenceExpression) {
      invokeAction(element.getContainingFile(), element, null);
    }
  }
}
