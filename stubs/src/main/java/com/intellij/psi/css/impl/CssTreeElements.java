// Stands in for the host IDE's API: the nodes of a CSS tree, each made from its parts; their text is what a style sheet holds.
package com.intellij.psi.css.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.css.CssFileType;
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
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.tree.IElementType;

public final class CssTreeElements {
  private static final IElementType TOKEN = new IElementType("CSS_TOKEN");

  private CssTreeElements() {
  }

  private static LeafPsiElement token(String text) {
    return new LeafPsiElement(TOKEN, text);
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
      return findChildByClass(TermList.class);
    }

    @Override
    public void setValue(String value) {
      getValue().replace(new TermList(value));
    }
  }

  public static final class Block extends CompositeElement implements CssBlock {
    public Block(Declaration... declarations) {
      super(new IElementType("CSS_BLOCK"), token("{"));
      for (Declaration declaration : declarations) {
        add(new PsiWhiteSpaceImpl("\n  "));
        add(declaration);
      }
      add(new PsiWhiteSpaceImpl("\n"));
      add(token("}"));
    }

    @Override
    public CssDeclaration findDeclaration(String propertyName, boolean ignoreCase) {
      for (CssDeclaration declaration : findChildrenByClass(CssDeclaration.class)) {
        if (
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
          add(new PsiWhiteSpaceImpl(" "));
        }
        add(simpleSelectors[i]);
      }
    }

    @Override
    public PsiElement[] getElements() {
      return findChildrenByClass(SimpleSelector.class).toArray(PsiElement.EMPTY_ARRAY);
    }

    /**
     * Each ':' counts as a class here, so '::before' adds two classes, whereas CSS counts a
     * pseudo-element with the element names.
     */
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
          add(token(", "));
        }
        add(selectors[i]);
      }
    }

    @Override
    public CssSelector[] getSelectors() {
      return findChildrenByClass(CssSelector.class).toArray(new CssSelector[0]);
    }
  }

  public static final class Ruleset extends CompositeElement implements CssRuleset {
    public Ruleset(SelectorList selectorList, Block block) {
      super(new IElementType("CSS_RULESET"), selectorList, new PsiWhiteSpaceImpl(" "), block);
    }

    @Override
    public CssSelectorList getSelectorList() {
      return findChildByClass(CssSelectorList.class);
    }

    @Override
    public CssBlock getBlock() {
      return findChildByClass(CssBlock.class);
    }
  }

  public static final class Stylesheet extends CompositeElement implements CssStylesheet {
    public Stylesheet(Ruleset... rulesets) {
      super(new IElementType("CSS_STYLESHEET"));
      for (Ruleset ruleset : rulesets) {
        add(ruleset);
        add(new PsiWhiteSpaceImpl("\n"));
      }
    }

    /**
     * The flag is ignored here and only direct child rulesets come back, whereas the platform also
     * gives rulesets nested in at-rules when it is true.
     */
    @Override
    public CssRuleset[] getRulesets(boolean includeNested) {
      return findChildrenByClass(CssRuleset.class).toArray(new CssRuleset[0]);
    }
  }

  public static final class File extends PsiFileImpl implements StylesheetFile {
    public File(Project project, VirtualFile virtualFile, String name, Stylesheet stylesheet) {
      super(project, virtualFile, name, CssFileType.INSTANCE, stylesheet);
    }

    @Override
    public CssStylesheet getStylesheet() {
      return findChildByClass(CssStylesheet.class);
    }
  }
}
