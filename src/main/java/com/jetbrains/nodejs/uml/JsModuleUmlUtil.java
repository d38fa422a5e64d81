/*
 * Extracts what a module view of a JavaScript file needs: a display name taken from the file name,
 * the files it loads through bare require(...) calls, and the public symbols the JavaScript index
 * records for it, sorted by name. Each method works on its own JSFile argument and shares no state
 * with the others. findDependencies walks the PSI tree with a recursive visitor.
 * getExportedSymbols reads the file's index entry instead of the tree.
 */
package com.jetbrains.nodejs.uml;

import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.index.JavaScriptSymbolProcessor;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JsModuleUmlUtil {

  /**
   * For example, "server.js" becomes "server".
   */
  public static String getModuleName(@NotNull final JSFile moduleFile) {
    return FileUtil.getNameWithoutExtension(moduleFile.getName());
  }

  /**
   * Results follow visit order, and a module required twice appears twice because the list does
   * not deduplicate.
   */
  public static JSFile[] findDependencies(final JSFile moduleFile) {
    final Collection<JSFile> result = new ArrayList<JSFile>();
      moduleFile.accept(new JSRecursiveElementVisitor() {
          @Override
          public void visitJSCallExpression(JSCallExpression node) {
              if (node.getMethodExpression() instanceof JSReferenceExpression) {
                  final JSReferenceExpression ref = (JSReferenceExpression) node.getMethodExpression();
                  // A qualified call such as obj.require(...) is skipped, since only a require
                  // with no qualifier counts.
                  if ("require".equals(ref.getReferencedName()) && ref.getQualifier() == null) {
                      final JSExpression[] argumentList = node.getArguments();
                      if (argumentList.length > 0) {
                          // Only the first argument is resolved; a reference that resolves to
                          // anything other than a JSFile, or to nothing, is dropped.
                          final PsiReference[] references = argumentList[0].getReferences();
                          for (PsiReference reference : references) {
                              final PsiElement resolved = reference.resolve();
                              if (resolved instanceof JSFile) {
                                  result.add((JSFile) resolved);
                              }
                          }
                      }
                  }
              }
              // Continuing the recursion here lets require calls nested inside this call's
              // arguments still be found.
              super.visitJSCallExpression(node);
          }
      });
      return result.toArray(new JSFile[result.size()]);
  }

  public static JSNamedElement[] getExportedSymbols(final JSFile moduleFile) {
    final List<JSNamedElement> result = new ArrayList<JSNamedElement>();

    final JavaScriptIndex index = JavaScriptIndex.getInstance(moduleFile.getProject());
    index.getEntryForFile(moduleFile).processSymbols(new JavaScriptSymbolProcessor.DefaultSymbolProcessor() {
      protected boolean process(PsiElement e, JSNamespace namespace) {
        if (e instanceof JSNamedElement) {
          if (e instanceof JSNamedElementProxy) {
            // A proxy that is not public is skipped; returning true keeps the processor moving to
            // the next symbol.
            if (((JSNamedElementProxy)e).getIndexItem().getAccessType() != JSAttributeList.AccessType.PUBLIC) return true;
            // The "exports" symbol itself is left out, so only the names hanging off it are
            // listed.
            if ("exports".equals(((JSNamedElementProxy)e).getName())) return true;
          }
          result.add((JSNamedElement)e);
        }
        return true;
      }

      public PsiFile getBaseFile() {
        return moduleFile;
      }

      public String getRequiredName() {
        return null;
      }
    }, index);

    // String.compareTo orders case-sensitively, so "Zeta" sorts before "alpha".
    Collections.sort(result, new Comparator<JSNamedElement>() {
      @Override
      public int compare(final JSNamedElement o1, final JSNamedElement o2) {
        return o1.getName().compareTo(o2.getName());
      }
    });
    return result.toArray(new JSNamedElement[result.size()]);
  }
}
