// Stands in for the host IDE's API: text in a tag.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlTokenType;

public class XmlTextImpl extends CompositeElement implements XmlText {
  private static final IElementType XML_TEXT = new IElementType("XML_TEXT");

  public XmlTextImpl(String text) {
    super(XML_TEXT, new XmlTokenImpl(XmlTokenType.XML_DATA_CHARACTERS, text));
  }

  @Override
  public XmlTag getParentTag() {
    return getParent() instanceof XmlTag tag ? tag : null;
  }
}
