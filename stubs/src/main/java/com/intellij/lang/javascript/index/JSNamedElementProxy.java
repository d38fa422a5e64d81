// Stands in for the host IDE's API: a declaration as the index gives it; going to it opens its file.
package com.intellij.lang.javascript.index;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiFile;

public class JSNamedElementProxy extends UserDataHolderBase implements JSNamedElement, NavigationItem {
  private final JSFile myFile;
  private final JSNamedElementIndexItem myIndexItem;

  public JSNamedElementProxy(JSFile file, JSNamedElementIndexItem indexItem) {
    myFile = file;
    myIndexItem = indexItem;
  }

  public JSNamedElementIndexItem getIndexItem() {
    return myIndexItem;
  }

  @Override
  public String getName() {
    return myIndexItem.getName();
  }

  @Override
  public Project getProject() {
    return myFile.getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    return myFile;
  }

  @Override
  public Language getLanguage() {
    return myFile.getLanguage();
  }

  @Override
  public void navigate(boolean requestFocus) {
    new OpenFileDescriptor(getProject(), myFile.getVirtualFile(), myIndexItem.getOffset()).navigate(requestFocus);
  }

  @Override
  public String toString() {
    return getName() + " (" + myFile.getName() + ")";
  }
}
