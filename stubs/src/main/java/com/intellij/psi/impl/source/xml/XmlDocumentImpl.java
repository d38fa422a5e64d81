// Stands in for the host IDE's API: the document of an XML or HTML file: its prolog and root tag.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;

public class XmlDocumentImpl extends CompositeElement implements XmlDocument {
  private static final IElementType XML_DOCUMENT = new IElementType("XML_DOCUMENT");

  public XmlDocumentImpl(PsiElement... children) {
    super(XML_DOCUMENT, children);
  }

  @Override
  public XmlTag getRootTag() {
    return findChildByClass(XmlTag.class);
  }
}
