// Stands in for the host IDE's API: an attribute of a tag.
package com.intellij.psi.xml;

public interface XmlAttribute extends XmlElement {
  String getName();

  String getValue();

  String getDisplayValue();

  XmlAttributeValue getValueElement();

  @Override
  XmlTag getParent();
}
