// Stands in for the host IDE's API: gives the icon of an element (point com.intellij.iconProvider); null leaves it to the others.
package com.intellij.ide;

import com.intellij.psi.PsiElement;

import javax.swing.Icon;

public abstract class IconProvider {
  public abstract Icon getIcon(PsiElement element, int flags);
}
