// Stands in for the host IDE's API: the references of a path in an element, one a part between slashes; the first part is looked up in the default contexts (the containing file's folder), each next one in what the part before resolved to.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReferenceProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileReferenceSet {
  private final String myPath;
  private final PsiElement myElement;
  private final int myStartInElement;
  private final boolean myCaseSensitive;
  private FileReference[] myReferences;

  public FileReferenceSet(String path, PsiElement element, int startInElement, PsiReferenceProvider provider, boolean caseSensitive) {
    myPath = path;
    myElement = element;
    myStartInElement = startInElement;
    myCaseSensitive = caseSensitive;
  }

  public PsiElement getElement() {
    return myElement;
  }

  public boolean isCaseSensitive() {
    return myCaseSensitive;
  }

  public boolean isAbsolutePathReference() {
    return myPath.startsWith("/");
  }

  public FileReference createFileReference(TextRange range, int index, String text) {
    return new FileReference(this, range, index, text);
  }

  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    PsiFile file = myElement.getContainingFile();
    // The folder of the original file is the only context here, also for paths that start with
    // '/', which IntelliJ looks up from the root folders instead.
    PsiDirectory directory = file == null || file.getOriginalFile().getVirtualFile() == null ? null
                             : myElement.getManager().findDirectory(file.getOriginalFile().getVirtualFile().getParent());
    return directory == null ? List.of() : List.of(directory);
  }

  public FileReference[] getAllReferences() {
    if (myReferences == null) {
      List<FileReference> references = new ArrayList<>();
      int start = isAbsolutePathReference() ? 1 : 0;
      while (start <= myPath.length()) {
        int end = myPath.indexOf('/', start);
        end = end < 0 ? myPath.length() : end;
        String text = myPath.substring(start, end);
        references.add(createFileReference(new TextRange(myStartInElement + start, myStartInElement + end), references.size(), text));
        start = end + 1;
      }
      myReferences = references.toArray(new FileReference[0]);
    }
    return myReferences;
  }

  public FileReference getReference(int index) {
    return getAllReferences()[index];
  }
}
