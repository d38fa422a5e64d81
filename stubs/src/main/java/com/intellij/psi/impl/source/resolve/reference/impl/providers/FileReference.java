// Stands in for the host IDE's API: a reference from one part of a path to the file or folder of that name in its contexts ('.' the context itself, '..' its parent).
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileReference implements PsiReference {
  private final FileReferenceSet myFileReferenceSet;
  private final TextRange myRange;
  private final int myIndex;
  private final String myText;

  public FileReference(FileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
    myFileReferenceSet = fileReferenceSet;
    myRange = range;
    myIndex = index;
    myText = text;
  }

  public FileReferenceSet getFileReferenceSet() {
    return myFileReferenceSet;
  }

  public int getIndex() {
    return myIndex;
  }

  public String getText() {
    return myText;
  }

  public boolean isLast() {
    return myIndex == myFileReferenceSet.getAllReferences().length - 1;
  }

  /** Where this part is looked up: the default contexts for the first part, the folders the part before resolved to for the others. */
  public Collection<PsiFileSystemItem> getContexts() {
    if (myIndex == 0) {
      return myFileReferenceSet.computeDefaultContexts();
    }
    List<PsiFileSystemItem> contexts = new ArrayList<>();
    for (ResolveResult result : myFileReferenceSet.getReference(myIndex - 1).multiResolve(false)) {
      if (result.getElement() instanceof PsiDirectory directory) {
        contexts.add(directory);
      }
    }
    return contexts;
  }

  /**
   * Resolves anew on every call; the real reference caches its results through ResolveCache.
   */
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    return innerResolve(myFileReferenceSet.isCaseSensitive(), getElement().getContainingFile());
  }

  protected ResolveResult[] innerResolve(boolean caseSensitive, PsiFile containingFile) {
    List<ResolveResult> result = new ArrayList<>();
    for (PsiFileSystemItem context : getContexts()) {
      innerResolveInContext(myText, context, result, caseSensitive);
    }
    return result.toArray(ResolveResult.EMPTY_ARRAY);
  }

  /**
   * caseSensitive is not used here, so the lookup goes by findChild alone; the real reference also
   * matches names regardless of case when the set is not case-sensitive.
   */
  protected void innerResolveInContext(String text, PsiFileSystemItem context, Collection<ResolveResult> result, boolean caseSensitive) {
    VirtualFile dir = context.getVirtualFile();
    VirtualFile found = text.isEmpty() || ".".equals(text) ? dir : "..".equals(text) ? dir.getParent() : dir.findChild(text);
    PsiManager manager = PsiManager.getInstance(context.getProject());
    PsiFileSystemItem item = found == null ? null : found.isDirectory() ? manager.findDirectory(found) : manager.findFile(found);
    if (item != null) {
      result.add(new PsiElementResolveResult(item));
    }
  }

  /** The item completion offers for a file or folder of the contexts; null for the plain one. */
  protected Object createLookupItem(PsiElement element) {
    return null;
  }

  public String getFileNameToCreate() {
    return myText;
  }

  /** Writes the new path in place of the path's parts up to this one. */
  protected PsiElement rename(String newName) throws IncorrectOperationException {
    PsiElement element = getElement();
    TextRange range = new TextRange(myFileReferenceSet.getReference(0).getRangeInElement().getStartOffset(), myRange.getEndOffset());
    return ElementManipulators.getManipulator(element).handleContentChange(element, range, newName);
  }

  @Override
  public PsiElement getElement() {
    return myFileReferenceSet.getElement();
  }

  @Override
  public TextRange getRangeInElement() {
    return myRange;
  }

  @Override
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    return results.length == 1 ? results[0].getElement() : null;
  }

  @Override
  public String getCanonicalText() {
    return myText;
  }

  /** Renames to the path of the renamed file from where the path starts: the parts before this one (a leading '.' left out) and the new name. */
  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    StringBuilder path = new StringBuilder();
    for (int i = 0; i < myIndex; i++) {
      String text = myFileReferenceSet.getReference(i).getText();
      if (i > 0 || !".".equals(text)) {
        path.append(text).append('/');
      }
    }
    return rename(path + newElementName);
  }

  @Override
  public PsiElement bindToElement(PsiElement element) throws IncorrectOperationException {
    if (!(element instanceof PsiFileSystemItem item)) {
      throw new IncorrectOperationException("Cannot bind to " + element);
    }
    return rename(item.getName());
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    return element != null && element.equals(resolve());
  }

  @Override
  public Object[] getVariants() {
    List<Object> variants = new ArrayList<>();
    PsiManager manager = PsiManager.getInstance(getElement().getProject());
    for (PsiFileSystemItem context : getContexts()) {
      for (VirtualFile child : context.getVirtualFile().getChildren()) {
        PsiFileSystemItem item = child.isDirectory() ? manager.findDirectory(child) : manager.findFile(child);
        Object lookupItem = createLookupItem(item);
        variants.add(lookupItem != null ? lookupItem : item);
      }
    }
    return variants.toArray();
  }

  @Override
  public boolean isSoft() {
    return false;
  }
}
