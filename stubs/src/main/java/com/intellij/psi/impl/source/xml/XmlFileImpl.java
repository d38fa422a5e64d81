// Stands in for the host IDE's API: an XML or HTML file with its document.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

public class XmlFileImpl extends PsiFileImpl implements XmlFile {
  public XmlFileImpl(Project project, Language language, XmlDocumentImpl document) {
    super(project, language, document);
  }

  @Override
  public XmlDocument getDocument() {
    return (XmlDocument)getChildList().get(0);
  }

  @Override
  public XmlTag getRootTag() {
    return getDocument().getRootTag();
  }
}
