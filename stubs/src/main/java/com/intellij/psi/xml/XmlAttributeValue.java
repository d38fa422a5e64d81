// Stands in for the host IDE's API: the value of an attribute, with its delimiters.
package com.intellij.psi.xml;

public interface XmlAttributeValue extends XmlElement {
}
