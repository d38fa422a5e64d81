package com.jetbrains.liveEdit;

import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the CSS selector that finds a tag of a file in the page that shows the file: the tag's id where it has one,
 * else its position among the tags of its name under its parent, up to the root.
 */
public class CssSelectorCreator {
  /** The attributes a selector refers to; a new value of one is not in the page until the tag is sent. */
  static final String[] REF_ATTRIBUTES = {"id"};

  /**
   * Null until create or createForTitle runs, so getSelector is valid only after one of them.
   */
  private CharSequence selector;
  private ApplicationInspector.SelectorSubject subject = ApplicationInspector.SelectorSubject.ELEMENT;

  /** The page's title, a property of its document. */
  @NotNull
  public static CssSelectorCreator createForTitle() {
    CssSelectorCreator creator = new CssSelectorCreator();
    creator.selector = "title";
    creator.subject = ApplicationInspector.SelectorSubject.DOCUMENT;
    return creator;
  }

  @NotNull
  public CssSelectorCreator create(@NotNull XmlTag tag) {
    StringBuilder builder = new StringBuilder();
    appendPath(tag, builder);
    selector = builder;
    return this;
  }

  /** The tag whose attribute is sent; the attribute's value is in the page once it is sent. */
  @NotNull
  public CssSelectorCreator create(@NotNull XmlAttribute attribute, @NotNull XmlTag tag) {
    create(tag);
    // The selector is built first, while the attribute still counts as changed; its state is
    // cleared after that, because its value is in the page once the tag is sent.
    HtmlSynchronizer.clearElementState(attribute);
    return this;
  }

  private static void appendPath(@NotNull XmlTag tag, @NotNull StringBuilder builder) {
    XmlAttribute idAttribute = tag.getAttribute("id");
    // An id whose attribute has changed is not yet in the page, so it cannot be used to find the
    // tag.
    String id = idAttribute == null || !HtmlSynchronizer.isElementNotChanged(idAttribute) ? null : idAttribute.getValue();
    if (id != null && !id.isEmpty()) {
      builder.append('#').append(id);
      return;
    }

    XmlTag parent = tag.getParentTag();
    if (parent == null) {
      // A tag without a parent is named alone and ends the path.
      builder.append(tag.getName());
      return;
    }

    appendPath(parent, builder);
    // nth-of-type counts from 1. Example: the second div under body, under root html, gives "html
    // > body:nth-of-type(1) > div:nth-of-type(2)".
    int index = 1;
    for (XmlTag sibling : parent.getSubTags()) {
      if (sibling == tag) {
        break;
      }
      // Names are compared ignoring case, and changed siblings are not counted, since they are not
      // yet in the page.
      if (sibling.getName().equalsIgnoreCase(tag.getName()) && HtmlSynchronizer.isElementNotChanged(sibling)) {
        index++;
      }
    }
    builder.append(" > ").append(tag.getName()).append(":nth-of-type(").append(index).append(')');
  }

  @NotNull
  public CharSequence getSelector() {
    return selector;
  }

  @NotNull
  public ApplicationInspector.SelectorSubject selectorSubject() {
    return subject;
  }
}
