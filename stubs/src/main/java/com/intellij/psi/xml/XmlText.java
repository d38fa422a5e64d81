// Stands in for the host IDE's API: text in a tag.
package com.intellij.psi.xml;

public interface XmlText extends XmlElement {
  XmlTag getParentTag();
}
