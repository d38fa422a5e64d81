// Stands in for the host IDE's API: an XML or HTML file.
package com.intellij.psi.xml;

import com.intellij.psi.PsiFile;

public interface XmlFile extends PsiFile, XmlElement {
  XmlDocument getDocument();

  XmlTag getRootTag();
}
