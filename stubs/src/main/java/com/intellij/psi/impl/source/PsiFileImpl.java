// Stands in for the host IDE's API: a file with a tree, as the host's parser gives it for the file's text.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;

public class PsiFileImpl extends CompositeElement implements PsiFile {
  private static final IElementType FILE = new IElementType("FILE");

  private final Project myProject;
  private final Language myLanguage;
  private VirtualFile myVirtualFile;
  private PsiFile myOriginalFile;

  public PsiFileImpl(Project project, Language language, TreeElement... children) {
    super(FILE, children);
    myProject = project;
    myLanguage = language;
  }

  /** The file the tree was made for. */
  public void setVirtualFile(VirtualFile virtualFile) {
    myVirtualFile = virtualFile;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  @Override
  public String getName() {
    return myVirtualFile == null ? "" : myVirtualFile.getName();
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public Language getLanguage() {
    return myLanguage;
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public boolean isValid() {
    return myVirtualFile == null || myVirtualFile.isValid();
  }

  /** The file of the project this one is a copy of. */
  public void setOriginalFile(PsiFile originalFile) {
    myOriginalFile = originalFile;
  }

  public PsiFile getOriginalFile() {
    return myOriginalFile == null ? this : myOriginalFile;
  }

  @Override
  public PsiElement findElementAt(int offset) {
    return findLeafAt(offset);
  }

  /** Takes the children of the tree made for the file's new text, as the host's reparse does. */
  public void replaceContents(PsiFileImpl newTree) {
    for (TreeElement child : getChildList().toArray(new TreeElement[0])) {
      removeChild(child);
    }
    for (TreeElement child : newTree.getChildList().toArray(new TreeElement[0])) {
      newTree.removeChild(child);
      addChild(child);
    }
  }
}
