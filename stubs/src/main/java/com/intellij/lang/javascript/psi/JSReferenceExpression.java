// Stands in for the host IDE's API: a name, maybe qualified (qualifier, '.', name), and the reference it makes. There is no resolve here: it resolves to nothing, as a name that no definition in reach declares.
package com.intellij.lang.javascript.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.util.IncorrectOperationException;

public class JSReferenceExpression extends PsiElementBase implements JSExpression, PsiReference {
  public JSReferenceExpression(PsiElement... children) {
    super(children);
  }

  public String getReferenceName() {
    PsiElement name = getLastChild();
    return name == null || name instanceof JSExpression ? null : name.getText();
  }

  public String getReferencedName() {
    return getReferenceName();
  }

  public JSExpression getQualifier() {
    PsiElement first = getFirstChild();
    return first instanceof JSExpression expression && first != getLastChild() ? expression : null;
  }

  public ResolveResult[] multiResolve(boolean incompleteCode) {
    return ResolveResult.EMPTY_ARRAY;
  }

  @Override
  public PsiReference[] getReferences() {
    return new PsiReference[]{this};
  }

  @Override
  public PsiElement getElement() {
    return this;
  }

  @Override
  public TextRange getRangeInElement() {
    PsiElement name = getLastChild();
    return name == null ? new TextRange(0, 0) : TextRange.from(name.getTextRange().getStartOffset() - getTextRange().getStartOffset(), name.getTextLength());
  }

  @Override
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    return results.length == 1 ? results[0].getElement() : null;
  }

  @Override
  public String getCanonicalText() {
    return getText();
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    if (!(getLastChild() instanceof LeafPsiElement name)) {
      throw new IncorrectOperationException("No name to rename in " + this);
    }
    name.setText(newElementName);
    return this;
  }

  @Override
  public PsiElement bindToElement(PsiElement element) throws IncorrectOperationException {
    // Always throws in this stub. The host's reference rebinds its name to the given element
    // instead.
    throw new IncorrectOperationException("Cannot bind " + this);
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    return element != null && element == resolve();
  }

  @Override
  public Object[] getVariants() {
    return new Object[0];
  }

  @Override
  public boolean isSoft() {
    return false;
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor jsVisitor) {
      jsVisitor.visitJSReferenceExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
