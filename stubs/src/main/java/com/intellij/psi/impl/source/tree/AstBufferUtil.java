// Stands in for the host IDE's API: copies the text of a tree's leaves into a buffer.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

public final class AstBufferUtil {
  private AstBufferUtil() {
  }

  public static class BufferVisitor {
    private final PsiElement myRoot;
    private final boolean mySkipWhitespace;
    private final boolean mySkipComments;
    protected char[] buffer;
    protected int end;

    public BufferVisitor(PsiElement element, boolean skipWhitespace, boolean skipComments) {
      myRoot = element;
      mySkipWhitespace = skipWhitespace;
      mySkipComments = skipComments;
      buffer = new char[element.getTextLength()];
    }

    public void visitComposite(CompositeElement composite) {
      for (PsiElement child : composite.getChildren()) {
        visit(child);
      }
    }

    /** A node that is no composite is a leaf: its text is copied. */
    public void visitLeaf(PsiElement leaf) {
      if (mySkipWhitespace && leaf instanceof PsiWhiteSpace || mySkipComments && leaf instanceof PsiComment) {
        return;
      }
      String text = leaf.getText();
      text.getChars(0, text.length(), buffer, end);
      end += text.length();
    }

    private void visit(PsiElement element) {
      if (element instanceof CompositeElement composite) {
        visitComposite(composite);
      }
      else {
        visitLeaf(element);
      }
    }

    public CharSequence createCharSequence() {
      visit(myRoot);
      return new String(buffer, 0, end);
    }
  }
}
