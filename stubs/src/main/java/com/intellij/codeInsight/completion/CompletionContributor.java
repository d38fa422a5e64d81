// Stands in for the host IDE's API: contributes completion items (point com.intellij.completion.contributor) through the providers it extends with.
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

public abstract class CompletionContributor {
  private record Extension(CompletionType type, ElementPattern<? extends PsiElement> place, CompletionProvider<CompletionParameters> provider) {
  }

  private final List<Extension> myExtensions = new ArrayList<>();

  public final void extend(CompletionType type, ElementPattern<? extends PsiElement> place, CompletionProvider<CompletionParameters> provider) {
    myExtensions.add(new Extension(type, place, provider));
  }

  public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
    // Unlike the host, this loop checks no stop of the result set, so each matching provider is
    // called.
    for (Extension extension : myExtensions) {
      ProcessingContext context = new ProcessingContext();
      if (extension.type() == parameters.getCompletionType() && extension.place().accepts(parameters.getPosition(), context)) {
        extension.provider().addCompletions(parameters, context, result);
      }
    }
  }
}
