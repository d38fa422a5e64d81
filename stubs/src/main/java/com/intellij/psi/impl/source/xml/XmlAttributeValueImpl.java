// Stands in for the host IDE's API: the value of an attribute between its quotes.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTokenType;

public class XmlAttributeValueImpl extends CompositeElement implements XmlAttributeValue {
  private static final IElementType XML_ATTRIBUTE_VALUE = new IElementType("XML_ATTRIBUTE_VALUE");

  public XmlAttributeValueImpl(String value) {
    super(XML_ATTRIBUTE_VALUE,
          new XmlTokenImpl(XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER, "\""),
          new XmlTokenImpl(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN, value),
          new XmlTokenImpl(XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER, "\""));
  }

  /** The value without its quotes. */
  public String getValue() {
    return findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN).getText();
  }
}
