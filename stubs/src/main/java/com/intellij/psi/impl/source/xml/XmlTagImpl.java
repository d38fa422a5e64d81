// Stands in for the host IDE's API: a tag: its start tag with attributes, its content and its end tag.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlTokenType;

import java.util.List;

public class XmlTagImpl extends CompositeElement implements XmlTag {
  private static final IElementType XML_TAG = new IElementType("XML_TAG");

  public XmlTagImpl(String name, List<XmlAttributeImpl> attributes, TreeElement... content) {
    super(XML_TAG, new XmlTokenImpl(XmlTokenType.XML_START_TAG_START, "<"), new XmlTokenImpl(XmlTokenType.XML_NAME, name));
    for (XmlAttributeImpl attribute : attributes) {
      addChild(new PsiWhiteSpaceImpl(" "));
      addChild(attribute);
    }
    addChild(new XmlTokenImpl(XmlTokenType.XML_TAG_END, ">"));
    for (TreeElement child : content) {
      addChild(child);
    }
    addChild(new XmlTokenImpl(XmlTokenType.XML_END_TAG_START, "</"));
    addChild(new XmlTokenImpl(XmlTokenType.XML_NAME, name));
    addChild(new XmlTokenImpl(XmlTokenType.XML_TAG_END, ">"));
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
    return getChildList().stream().filter(XmlTag.class::isInstance).toArray(XmlTag[]::new);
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
    return getChildList().stream().filter(c -> c instanceof XmlAttribute a && a.getName().equals(name)).map(XmlAttribute.class::cast)
      .findFirst().orElse(null);
  }

  @Override
  public XmlTagValue getValue() {
    return () -> {
      StringBuilder builder = new StringBuilder();
      getChildList().stream().filter(XmlText.class::isInstance).forEach(text -> builder.append(text.getText()));
      return builder.toString();
    };
  }
}
