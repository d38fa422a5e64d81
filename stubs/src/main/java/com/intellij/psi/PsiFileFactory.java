// Stands in for the host IDE's API: makes a file that is not on disk from a text (see PsiManager for how its tree is made).
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.testFramework.LightVirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PsiFileFactory {
  private final Project myProject;

  private PsiFileFactory(Project project) {
    myProject = project;
  }

  public static PsiFileFactory getInstance(Project project) {
    return new PsiFileFactory(project);
  }

  /**
   * Stands in for the parser of a file type (by its name): the tree that a test puts together for the text of a file, as
   * the host's parser would give it. PsiManager makes the trees of files of the type with it.
   */
  public interface TreeBuilder {
    PsiFileImpl build(Project project, VirtualFile file, String name, FileType fileType, String text);
  }

  static final Map<String, TreeBuilder> TREE_BUILDERS = new ConcurrentHashMap<>();

  /** The builder of the trees of the file type; null takes it away. */
  public static void registerTreeBuilder(String fileTypeName, TreeBuilder builder) {
    if (builder == null) {
      TREE_BUILDERS.remove(fileTypeName);
    }
    else {
      TREE_BUILDERS.put(fileTypeName, builder);
    }
  }

  /** A file kept in memory, of the language's file type. */
  public PsiFile createFileFromText(String name, Language language, CharSequence text, boolean eventSystemEnabled, boolean markAsCopy) {
    FileType fileType = FileTypeRegistry.getFileTypeByName(language.getID());
    // eventSystemEnabled and markAsCopy are ignored here; the platform honours both.
    return PsiManager.getInstance(myProject).findFile(new LightVirtualFile(name, fileType == null ? UnknownFileType.INSTANCE : fileType, text));
  }

  public PsiFile createFileFromText(String name, FileType fileType, String text) {
    return PsiManager.createFile(myProject, null, name, fileType, text);
  }

  public PsiFile createFileFromText(String name, Language language, String text) {
    FileType type = FileTypeRegistry.getFileTypeByName(language.getID());
    return createFileFromText(name, type == null ? UnknownFileType.INSTANCE : type, text);
  }
}
