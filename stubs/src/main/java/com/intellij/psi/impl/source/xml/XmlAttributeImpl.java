// Stands in for the host IDE's API: an attribute of a tag: its name, '=' and its quoted value.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;

public class XmlAttributeImpl extends CompositeElement implements XmlAttribute {
  private static final IElementType XML_ATTRIBUTE = new IElementType("XML_ATTRIBUTE");

  public XmlAttributeImpl(String name, String value) {
    super(XML_ATTRIBUTE, value == null ? new PsiElement[]{new XmlTokenImpl(XmlTokenType.XML_NAME, name)}
                                       : new PsiElement[]{new XmlTokenImpl(XmlTokenType.XML_NAME, name), new XmlTokenImpl(XmlTokenType.XML_EQ, "="),
                                         new XmlAttributeValueImpl(value)});
  }

  @Override
  public String getName() {
    return findChildByType(XmlTokenType.XML_NAME).getText();
  }

  @Override
  public XmlAttributeValueImpl getValueElement() {
    return findChildByClass(XmlAttributeValueImpl.class);
  }

  @Override
  public String getValue() {
    XmlAttributeValueImpl value = getValueElement();
    return value == null ? null : value.getValue();
  }

  /**
   * In this stub the display value is the raw value; IntelliJ's getDisplayValue replaces character
   * and entity references.
   */
  @Override
  public String getDisplayValue() {
    return getValue();
  }

  @Override
  public XmlTag getParent() {
    return (XmlTag)super.getParent();
  }
}
