// Stands in for the host IDE's API: a file as an element.
package com.intellij.psi;

public interface PsiFile extends PsiFileSystemItem {
}
