// Stands in for the host IDE's API: an unresolved name and the qualified references it heads, e.g. b and c of a.b.c.
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public class ModuleReferenceInfo {
  private final List<JSReferenceExpression> myTailRef = new ArrayList<>();

  public ModuleReferenceInfo(JSReferenceExpression node) {
    for (PsiElement parent = node.getParent(); parent instanceof JSReferenceExpression reference; parent = parent.getParent()) {
      myTailRef.add(reference);
    }
  }

  public boolean haveTail() {
    return !myTailRef.isEmpty();
  }

  public List<JSReferenceExpression> getTailRef() {
    return myTailRef;
  }
}
