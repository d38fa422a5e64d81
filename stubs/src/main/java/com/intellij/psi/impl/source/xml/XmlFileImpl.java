// Stands in for the host IDE's API: an XML or HTML file with its document.
package com.intellij.psi.impl.source.xml;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

public class XmlFileImpl extends PsiFileImpl implements XmlFile {
  public XmlFileImpl(Project project, VirtualFile virtualFile, String name, FileType fileType, XmlDocumentImpl document) {
    super(project, virtualFile, name, fileType, document);
  }

  @Override
  public XmlDocument getDocument() {
    return findChildByClass(XmlDocument.class);
  }

  @Override
  public XmlTag getRootTag() {
    // Throws without a document here; real gives null.
    return getDocument().getRootTag();
  }
}
