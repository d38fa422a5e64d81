// Stands in for the host IDE's API: a tag: its start tag with attributes, its content and its end tag.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlTokenType;

import java.util.ArrayList;
import java.util.List;

public class XmlTagImpl extends CompositeElement implements XmlTag {
  private static final IElementType XML_TAG = new IElementType("XML_TAG");

  public XmlTagImpl(String name, List<XmlAttributeImpl> attributes, PsiElement... content) {
    super(XML_TAG, parts(name, attributes, content));
  }

  /**
   * Always builds the long form with an end tag, so this stub cannot make a self-closing tag such
   * as <a/>.
   */
  private static PsiElement[] parts(String name, List<XmlAttributeImpl> attributes, PsiElement... content) {
    List<PsiElement> parts = new ArrayList<>();
    parts.add(new XmlTokenImpl(XmlTokenType.XML_START_TAG_START, "<"));
    parts.add(new XmlTokenImpl(XmlTokenType.XML_NAME, name));
    for (XmlAttributeImpl attribute : attributes) {
      parts.add(new PsiWhiteSpaceImpl(" "));
      parts.add(attribute);
    }
    parts.add(new XmlTokenImpl(XmlTokenType.XML_TAG_END, ">"));
    parts.addAll(List.of(content));
    parts.add(new XmlTokenImpl(XmlTokenType.XML_END_TAG_START, "</"));
    parts.add(new XmlTokenImpl(XmlTokenType.XML_NAME, name));
    parts.add(new XmlTokenImpl(XmlTokenType.XML_TAG_END, ">"));
    return parts.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public String getName() {
    return findChildByType(XmlTokenType.XML_NAME).getText();
  }

  @Override
  public XmlTag getParentTag() {
    return getParent() instanceof XmlTag tag ? tag : null;
  }

  @Override
  public XmlTag[] getSubTags() {
    return findChildrenByClass(XmlTag.class).toArray(XmlTag.EMPTY);
  }

  @Override
  public XmlTag findFirstSubTag(String name) {
    for (XmlTag tag : getSubTags()) {
      if (tag.getName().equals(name)) {
        return tag;
      }
    }
    return null;
  }

  @Override
  public XmlAttribute getAttribute(String name) {
    for (XmlAttribute attribute : findChildrenByClass(XmlAttribute.class)) {
      if (attribute.getName().equals(name)) {
        return attribute;
      }
    }
    return null;
  }

  /**
   * Joins only the direct XmlText children; IntelliJ's getText gives all the text between start
   * and end tags, sub-tags included.
   */
  @Override
  public XmlTagValue getValue() {
    return () -> {
      StringBuilder builder = new StringBuilder();
      findChildrenByClass(XmlText.class).forEach(text -> builder.append(text.getText()));
      return builder.toString();
    };
  }
}
