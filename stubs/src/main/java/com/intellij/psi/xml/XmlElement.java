// Stands in for the host IDE's API: an element of an XML or HTML tree.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlElement extends PsiElement {
}
