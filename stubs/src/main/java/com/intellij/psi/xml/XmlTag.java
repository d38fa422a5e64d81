// Stands in for the host IDE's API: a tag of an XML or HTML tree.
package com.intellij.psi.xml;

public interface XmlTag extends XmlElement {
  XmlTag[] EMPTY = new XmlTag[0];

  String getName();

  XmlTag getParentTag();

  XmlTag[] getSubTags();

  XmlTag findFirstSubTag(String name);

  XmlAttribute getAttribute(String name);

  XmlTagValue getValue();
}
