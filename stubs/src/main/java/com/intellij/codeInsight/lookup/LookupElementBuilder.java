// Stands in for the host IDE's API: an item of the completion list built of its string, object, texts, icon and renderer.
package com.intellij.codeInsight.lookup;

import javax.swing.Icon;

public final class LookupElementBuilder extends LookupElement {
  private final Object myObject;
  private final String myLookupString;
  private String myPresentableText;
  private Icon myIcon;
  private LookupElementRenderer<LookupElement> myRenderer;

  private LookupElementBuilder(Object object, String lookupString) {
    myObject = object;
    myLookupString = lookupString;
    myPresentableText = lookupString;
  }

  public static LookupElementBuilder create(String lookupString) {
    return new LookupElementBuilder(lookupString, lookupString);
  }

  public static LookupElementBuilder create(Object object, String lookupString) {
    return new LookupElementBuilder(object, lookupString);
  }

  /**
   * Sets the field on this builder and returns it, as the other with-methods do; the host's
   * builder is immutable and returns a changed copy instead.
   */
  public LookupElementBuilder withIcon(Icon icon) {
    myIcon = icon;
    return this;
  }

  public LookupElementBuilder withPresentableText(String text) {
    myPresentableText = text;
    return this;
  }

  public LookupElementBuilder withRenderer(LookupElementRenderer<LookupElement> renderer) {
    myRenderer = renderer;
    return this;
  }

  @Override
  public String getLookupString() {
    return myLookupString;
  }

  @Override
  public Object getObject() {
    return myObject;
  }

  @Override
  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(myPresentableText);
    presentation.setIcon(myIcon);
    if (myRenderer != null) {
      myRenderer.renderElement(this, presentation);
    }
  }
}
