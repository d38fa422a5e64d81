// Stands in for the host IDE's API: the syntax trees of a project's files, one per file, made again when the file changes on disk and its tree has no unsaved changes. A JSON file's tree is built by JsonParserDefinition; other files get one token holding their text (no parser here: a test puts the tree of a JavaScript file together, or gives PsiFileFactory a builder of the trees of a file type); an HTML file without one is an XML file of one token.
package com.intellij.psi;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.json.JsonFileType;
import com.intellij.json.JsonParserDefinition;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.xml.XmlDocumentImpl;
import com.intellij.psi.impl.source.xml.XmlFileImpl;
import com.intellij.psi.impl.source.xml.XmlTokenImpl;
import com.intellij.psi.xml.XmlTokenType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class PsiManager {
  private final Project myProject;
  private final Map<VirtualFile, PsiFileImpl> myFiles = new ConcurrentHashMap<>();

  private PsiManager(Project project) {
    myProject = project;
  }

  public static PsiManager getInstance(Project project) {
    return project.getService(PsiManager.class);
  }

  public Project getProject() {
    return myProject;
  }

  public PsiFile findFile(VirtualFile file) {
    if (file == null || file.isDirectory() || !file.isValid()) {
      return null;
    }
    PsiFileImpl psiFile = myFiles.get(file);
    if (psiFile == null || psiFile.isChangedOnDisk() && !FileDocumentManager.getInstance().isFileModified(file)) {
      psiFile = createFile(file);
      myFiles.put(file, psiFile);
    }
    return psiFile;
  }

  /** The tree of the file if it has been made. */
  public PsiFile getCachedPsiFile(VirtualFile file) {
    return myFiles.get(file);
  }

  public PsiDirectory findDirectory(VirtualFile file) {
    return file != null && file.isDirectory() ? new PsiDirectory(myProject, file) : null;
  }

  /**
   * Only equals counts here, unlike the IDE, which also treats the elements as equivalent when
   * either one's isEquivalentTo says so.
   */
  public boolean areElementsEquivalent(PsiElement element1, PsiElement element2) {
    return Objects.equals(element1, element2);
  }

  private PsiFileImpl createFile(VirtualFile file) {
    FileType type = file.getFileType();
    String text;
    try {
      // Files over 1 MiB get an empty tree in this stub; the IDE does not build full trees for
      // very large files either, but by its own size limit.
      text = file.getLength() > 1 << 20 ? null : new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      text = null;
    }
    return createFile(myProject, file, file.getName(), type, text);
  }

  static PsiFileImpl createFile(Project project, VirtualFile file, String name, FileType type, String text) {
    String content = text == null ? "" : text;
    PsiFileFactory.TreeBuilder builder = PsiFileFactory.TREE_BUILDERS.get(type.getName());
    if (builder != null) {
      return builder.build(project, file, name, type, content);
    }
    if (type == HtmlFileType.INSTANCE) {
      // an HTML file is an XML file; without a parser its document holds its text as one token
      return new XmlFileImpl(project, file, name, type, new XmlDocumentImpl(new XmlTokenImpl(XmlTokenType.XML_DATA_CHARACTERS, content)));
    }
    if (type == JsonFileType.INSTANCE) {
      return JsonParserDefinition.createFile(project, file, name, content);
    }
    PsiElement[] children = content.isEmpty() ? PsiElement.EMPTY_ARRAY : new PsiElement[]{new LeafPsiElement(content)};
    if (JSFile.isJavaScriptFileType(type)) {
      return new JSFile(project, file, name, type, children);
    }
    return new PsiFileImpl(project, file, name, type, children);
  }
}
