// Stands in for the host IDE's API: the nodes of a CSS tree, each made from its parts; their text is what a style sheet holds.
package com.intellij.psi.css.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorList;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;

public final class CssTreeElements {
  private static final IElementType TOKEN = new IElementType("CSS_TOKEN");

  private CssTreeElements() {
  }

  private static LeafElement token(String text) {
    return new LeafElement(TOKEN, text);
  }

  public static final class TermList extends CompositeElement implements CssTermList {
    public TermList(String text) {
      super(new IElementType("CSS_TERM_LIST"), token(text));
    }
  }

  public static final class Declaration extends CompositeElement implements CssDeclaration {
    private final String myName;

    public Declaration(String name, String value) {
      super(new IElementType("CSS_DECLARATION"), token(name), token(":"), new PsiWhiteSpaceImpl(" "), new TermList(value), token(";"));
      myName = name;
    }

    @Override
    public String getPropertyName() {
      return myName;
    }

    @Override
    public TermList getValue() {
      return getChildList().stream().filter(TermList.class::isInstance).map(TermList.class::cast).findFirst().orElse(null);
    }

    @Override
    public void setValue(String value) {
      replaceChild(getValue(), new TermList(value));
    }
  }

  public static final class Block extends CompositeElement implements CssBlock {
    public Block(Declaration... declarations) {
      super(new IElementType("CSS_BLOCK"), token("{"));
      for (Declaration declaration : declarations) {
        addChild(new PsiWhiteSpaceImpl("\n  "));
        addChild(declaration);
      }
      addChild(new PsiWhiteSpaceImpl("\n"));
      addChild(token("}"));
    }

    @Override
    public CssDeclaration findDeclaration(String propertyName, boolean ignoreCase) {
      for (TreeElement child : getChildList()) {
        if (child instanceof CssDeclaration declaration &&
            (ignoreCase ? declaration.getPropertyName().equalsIgnoreCase(propertyName) : declaration.getPropertyName().equals(propertyName))) {
          return declaration;
        }
      }
      return null;
    }
  }

  public static final class SimpleSelector extends CompositeElement implements CssSimpleSelector {
    public SimpleSelector(String text) {
      super(new IElementType("CSS_SIMPLE_SELECTOR"), token(text));
    }

    @Override
    public boolean isUniversalSelector() {
      return getText().startsWith("*");
    }
  }

  /** Simple selectors joined by white space: each is a descendant of the one before. */
  public static final class Selector extends CompositeElement implements CssSelector {
    public Selector(SimpleSelector... simpleSelectors) {
      super(new IElementType("CSS_SELECTOR"));
      for (int i = 0; i < simpleSelectors.length; i++) {
        if (i > 0) {
          addChild(new PsiWhiteSpaceImpl(" "));
        }
        addChild(simpleSelectors[i]);
      }
    }

    @Override
    public PsiElement[] getElements() {
      return getChildList().stream().filter(SimpleSelector.class::isInstance).toArray(PsiElement[]::new);
    }

    @Override
    public Specificity getSpecificity() {
      int ids = 0, classes = 0, elements = 0;
      for (PsiElement element : getElements()) {
        String text = element.getText();
        for (char c : text.toCharArray()) {
          if (c == '#') {
            ids++;
          }
          else if (c == '.' || c == '[' || c == ':') {
            classes++;
          }
        }
        if (Character.isLetter(text.charAt(0))) {
          elements++;
        }
      }
      return new Specificity(ids, classes, elements);
    }
  }

  public static final class SelectorList extends CompositeElement implements CssSelectorList {
    public SelectorList(Selector... selectors) {
      super(new IElementType("CSS_SELECTOR_LIST"));
      for (int i = 0; i < selectors.length; i++) {
        if (i > 0) {
          addChild(token(", "));
        }
        addChild(selectors[i]);
      }
    }

    @Override
    public CssSelector[] getSelectors() {
      return getChildList().stream().filter(CssSelector.class::isInstance).toArray(CssSelector[]::new);
    }
  }

  public static final class Ruleset extends CompositeElement implements CssRuleset {
    public Ruleset(SelectorList selectorList, Block block) {
      super(new IElementType("CSS_RULESET"), selectorList, new PsiWhiteSpaceImpl(" "), block);
    }

    @Override
    public CssSelectorList getSelectorList() {
      return (CssSelectorList)getChildList().get(0);
    }

    @Override
    public CssBlock getBlock() {
      return (CssBlock)getChildList().get(2);
    }
  }

  public static final class Stylesheet extends CompositeElement implements CssStylesheet {
    public Stylesheet(Ruleset... rulesets) {
      super(new IElementType("CSS_STYLESHEET"));
      for (Ruleset ruleset : rulesets) {
        addChild(ruleset);
        addChild(new PsiWhiteSpaceImpl("\n"));
      }
    }

    @Override
    public CssRuleset[] getRulesets(boolean includeNested) {
      return getChildList().stream().filter(CssRuleset.class::isInstance).toArray(CssRuleset[]::new);
    }
  }

  public static final class File extends PsiFileImpl implements StylesheetFile {
    public File(Project project, Stylesheet stylesheet) {
      super(project, new Language("CSS"), stylesheet);
    }

    @Override
    public CssStylesheet getStylesheet() {
      return (CssStylesheet)getChildList().get(0);
    }
  }
}
