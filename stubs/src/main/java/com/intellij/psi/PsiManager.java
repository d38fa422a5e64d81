// Stands in for the host IDE's API: the file elements of a project: the tree the host's parser gives for a file where one was
// registered for its language (see PsiFileFactory), else a file without a tree, only its language and text.
package com.intellij.psi;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.psi.impl.source.xml.XmlDocumentImpl;
import com.intellij.psi.impl.source.xml.XmlFileImpl;
import com.intellij.psi.impl.source.xml.XmlTokenImpl;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.testFramework.LightVirtualFile;

import java.util.Map;
import java.util.WeakHashMap;

public class PsiManager {
  private final Project myProject;
  private final Map<VirtualFile, PsiFile> myInMemoryFiles = new WeakHashMap<>();

  protected PsiManager(Project project) {
    myProject = project;
  }

  public static PsiManager getInstance(Project project) {
    return project.getService(PsiManager.class);
  }

  public Project getProject() {
    return myProject;
  }

  /** The file of a file kept in memory, once it has been asked for. */
  public synchronized PsiFile getCachedPsiFile(VirtualFile file) {
    return myInMemoryFiles.get(file);
  }

  /** Keeps the file of a file kept in memory. */
  public synchronized void cache(VirtualFile file, PsiFile psiFile) {
    myInMemoryFiles.put(file, psiFile);
  }

  public PsiFile findFile(VirtualFile file) {
    if (file == null || file.isDirectory()) {
      return null;
    }
    PsiFile cached = getCachedPsiFile(file);
    if (cached != null) {
      return cached;
    }
    FileType fileType = file.getFileType();
    CharSequence text = FileDocumentManager.getInstance().getDocument(file).getCharsSequence();
    PsiFileImpl tree = PsiFileFactory.buildTree(myProject, fileType.getName(), text);
    if (tree == null && fileType == HtmlFileType.INSTANCE) {
      // an HTML file is always an XML file; without a parser its document holds its text as one token
      tree = new XmlFileImpl(myProject, HTMLLanguage.INSTANCE, new XmlDocumentImpl(new XmlTokenImpl(XmlTokenType.XML_DATA_CHARACTERS, text.toString())));
    }
    if (tree != null) {
      tree.setVirtualFile(file);
      if (file instanceof LightVirtualFile) {
        cache(file, tree);
      }
      return tree;
    }
    Language language = new Language(fileType.getName());
    return new PsiFile() {
      @Override
      public VirtualFile getVirtualFile() {
        return file;
      }

      @Override
      public String getName() {
        return file.getName();
      }

      @Override
      public Project getProject() {
        return myProject;
      }

      @Override
      public PsiFile getContainingFile() {
        return this;
      }

      @Override
      public Language getLanguage() {
        return language;
      }

      @Override
      public String getText() {
        return getViewProvider().getContents().toString();
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof PsiFile other && !(o instanceof PsiFileImpl) && file.equals(other.getVirtualFile());
      }

      @Override
      public int hashCode() {
        return file.hashCode();
      }
    };
  }
}
