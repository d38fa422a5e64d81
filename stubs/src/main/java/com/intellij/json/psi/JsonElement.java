// Stands in for the host IDE's API: an element of a JSON file's tree.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;

public interface JsonElement extends PsiElement {
}
