/*
 * Links a JavaScript string literal to a Node.js module found by name rather than by path. Lookups
 * go through the project's NodeModuleManager, with the literal's original file passed as the
 * requester. resolve turns the module's main file into a PSI file. getVariants builds completion
 * items from the modules the same manager sees from that file. Rename and bind rewrite only the
 * text inside the quotes, via the literal's element manipulator. The literal and the module name
 * are fixed at construction.
 */
package com.jetbrains.nodejs.codeInsight;

import com.google.common.collect.Lists;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ElementManipulator;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.nodejs.NodeModuleManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NonFileModulePsiReference implements PsiReference, JSModuleBaseReference {

  private final JSLiteralExpression    myPsiElement;
  /**
   * Resolution uses this stored name, while getCanonicalText reads the literal's current text, so
   * the two can differ.
   */
  private final String                 myRequiredModuleName;

  public NonFileModulePsiReference(@NotNull final JSLiteralExpression literalExpression,
                                   @NotNull final String requiredModuleName) {
    myPsiElement = literalExpression;
    myRequiredModuleName = requiredModuleName;
  }

  @NotNull
  public PsiElement getElement() {
    return myPsiElement;
  }

  /**
   * Drops the first and last characters, taken to be the quotes: for 'fs', length 4 gives
   * TextRange(1, 3), which covers fs. Texts shorter than 2 get the whole text, so a length of 0
   * yields (0, 0) and not the invalid (1, -1).
   */
  public TextRange getRangeInElement() {
    final int length = myPsiElement.getTextLength();
    if (length < 2) {
      return new TextRange(0, length);
    }

    return new TextRange(1, length - 1);
  }

  @Nullable
  public PsiElement resolve() {
    // Returns null when the name does not resolve, or when the module's main file is no longer
    // valid.
    final ResolvedModuleInfo resolvedModuleInfo = resolveModule();
    if (resolvedModuleInfo == null) {
      return null;
    }

    final VirtualFile resolvedVirtualFile = resolvedModuleInfo.getModuleMainFile();
    if (resolvedVirtualFile.isValid()) {
      return myPsiElement.getManager().findFile(resolvedVirtualFile);
    }

    return null;
  }

  @Nullable
  public ResolvedModuleInfo resolveModule() {
    final NodeModuleManager nodeModuleManager = NodeModuleManager.getInstance(myPsiElement.getProject());
    // This may be null when the literal's file has no valid virtual file, and it is passed on as
    // is.
    final VirtualFile requester = getContainingFile();
    return nodeModuleManager.resolveModule(myRequiredModuleName, requester);
  }

  @NotNull
  public String getCanonicalText() {
    final TextRange range = getRangeInElement();
    return range.substring(myPsiElement.getText());
  }

  /**
   * Only the range inside the quotes is replaced with newContent. The call throws when no
   * manipulator is registered for the literal's class.
   */
  public PsiElement handleElementRename(final String newContent) throws IncorrectOperationException {
    final ElementManipulator<JSLiteralExpression> elementManipulator = ElementManipulators.getManipulator(myPsiElement);
    if (elementManipulator != null) {
      return elementManipulator.handleContentChange(myPsiElement, getRangeInElement(), newContent);
    } else {
      throw new IncorrectOperationException("Can't find ElementManipulator for " + myPsiElement.getClass());
    }
  }

  /**
   * Only files can be bound, and the file's name becomes the literal's content: binding to
   * index.js writes index.js between the quotes. Any other element throws.
   */
  public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
    if (psiElement instanceof PsiFile) {
      return handleElementRename(((PsiFile) psiElement).getName());
    }

    throw new IncorrectOperationException("Can't bindToElement(class: " + psiElement.getClass() + ")");
  }

  public boolean isReferenceTo(PsiElement psiElement) {
    // resolve() runs module resolution again on every call, and nothing is cached.
    return myPsiElement.getManager().areElementsEquivalent(resolve(), psiElement);
  }

  public boolean isSoft() {
    // A soft reference is not reported as an error when it fails to resolve.
    return true;
  }

  @NotNull
  public Object[] getVariants() {
    final VirtualFile requester = getContainingFile();

    final NodeModuleManager moduleManager = NodeModuleManager.getInstance(myPsiElement.getProject());

    final Collection<CompletionModuleInfo> variants = moduleManager.collectVisibleNodeModules(requester);

    CompletionModuleInfo[] modules = variants.toArray(new CompletionModuleInfo[variants.size()]);
    // String.compareTo is case-sensitive, so names starting with an uppercase letter sort before
    // lowercase ones.
    Arrays.sort(modules, new Comparator<CompletionModuleInfo>() {
      @Override
      public int compare(CompletionModuleInfo o1, CompletionModuleInfo o2) {
        return o1.getName().compareTo(o2.getName());
      }
    });
    List<LookupElement> lookupElements = Lists.newArrayListWithCapacity(modules.length);
    for (final CompletionModuleInfo module : modules) {
      LookupElementBuilder element = LookupElementBuilder.create(module.getName());
      // The renderer labels core modules with a fixed text. Other modules show their path as seen
      // from the requester, and get no type text when that path is null.
      element = element.withRenderer(new LookupElementRenderer<LookupElement>() {
        @Override
        public void renderElement(LookupElement element, LookupElementPresentation presentation) {
          presentation.setItemText(element.getLookupString());
          presentation.setTypeGrayed(true);
          if (module.getType() == ModuleType.CORE_MODULE) {
            presentation.setTypeText("Node.js core module");
          } else {
            final String presentablePath = module.getPresentablePath(requester);
            if(presentablePath != null) {
              presentation.setTypeText(presentablePath);
              presentation.setTypeGrayed(true);
            }
          }
        }
      });
      lookupElements.add(element);
    }
    Object[] result = lookupElements.toArray(new LookupElement[lookupElements.size()]);
    return result;
  }

  @Nullable
  public VirtualFile getContainingFile() {
    PsiFile psiFile = getElement().getContainingFile();
    if (psiFile != null) {
      // During completion the element sits in a copy of the file, and getOriginalFile maps back to
      // the real file that has a virtual file.
      psiFile = psiFile.getOriginalFile();
      final VirtualFile vFile = psiFile.getVirtualFile();
      if (vFile != null && vFile.isValid()) {
        return vFile;
      }
    }

    return null;
  }

  @NotNull
  public String getRequiredModuleName() {
    return myRequiredModuleName;
  }
}
