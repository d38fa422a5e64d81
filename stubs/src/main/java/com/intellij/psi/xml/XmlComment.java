// Stands in for the host IDE's API: a comment of an XML or HTML tree.
package com.intellij.psi.xml;

import com.intellij.psi.PsiComment;

public interface XmlComment extends XmlElement, PsiComment {
}
