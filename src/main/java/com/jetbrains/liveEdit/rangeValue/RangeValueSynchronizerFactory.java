package com.jetbrains.liveEdit.rangeValue;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the synchronizer of a value for the elements it knows.
 */
public abstract class RangeValueSynchronizerFactory<T extends RangeValueSynchronizer> {
  /** The synchronizer of the element; null when the element's value is not one this factory knows. */
  @Nullable
  public abstract T create(@NotNull PsiElement element, @NotNull PsiFile file);

  /** The synchronizer the first factory of the extension point makes for the element. */
  @Nullable
  public static <T extends RangeValueSynchronizer> T find(@NotNull PsiElement element,
                                                          @NotNull PsiFile file,
                                                          @NotNull ExtensionPointName<? extends RangeValueSynchronizerFactory<T>> epName) {
    // Extension order decides: once a factory gives a synchronizer, later ones are not asked. With
    // no factories or no match the result is null.
    for (RangeValueSynchronizerFactory<T> factory : epName.getExtensionList()) {
      T synchronizer = factory.create(element, file);
      if (synchronizer != null) {
        return synchronizer;
      }
    }
    return null;
  }
}
