// Stands in for the host IDE's API: the content of a tag.
package com.intellij.psi.xml;

public interface XmlTagValue {
  String getText();
}
