// Stands in for the host IDE's API: a condition on an element of a syntax tree, built up of its class and its parents.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

public class PsiElementPattern<T extends PsiElement, Self extends PsiElementPattern<T, Self>> implements ElementPattern<T> {
  private final List<BiPredicate<Object, ProcessingContext>> myConditions = new ArrayList<>();

  protected PsiElementPattern(Class<T> aClass) {
    myConditions.add((o, context) -> aClass.isInstance(o));
  }

  @Override
  public boolean accepts(Object o, ProcessingContext context) {
    return myConditions.stream().allMatch(condition -> condition.test(o, context));
  }

  @SuppressWarnings("unchecked")
  public Self and(ElementPattern<?> pattern) {
    myConditions.add(pattern::accepts);
    return (Self)this;
  }

  public Self withParent(Class<? extends PsiElement> parentClass) {
    return withParent(PlatformPatterns.psiElement(parentClass));
  }

  @SuppressWarnings("unchecked")
  public Self withParent(ElementPattern<?> parentPattern) {
    myConditions.add((o, context) -> parentPattern.accepts(((PsiElement)o).getParent(), context));
    return (Self)this;
  }

  public static class Capture<T extends PsiElement> extends PsiElementPattern<T, Capture<T>> {
    public Capture(Class<T> aClass) {
      super(aClass);
    }
  }
}
