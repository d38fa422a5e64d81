// Stands in for the host IDE's API: makes files from a text. There is no parser here: the tree of a text is what the
// builder registered for its language gives, as the host's parser would; without one a file has no tree.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.testFramework.LightVirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

public class PsiFileFactory {
  private static final Map<String, BiFunction<Project, CharSequence, PsiFileImpl>> TREE_BUILDERS = new ConcurrentHashMap<>();

  private final Project myProject;

  protected PsiFileFactory(Project project) {
    myProject = project;
  }

  public static PsiFileFactory getInstance(Project project) {
    return project.getService(PsiFileFactory.class);
  }

  /** What stands in for the parser of the language (by its id): the tree of a text. */
  public static void registerTreeBuilder(String languageId, BiFunction<Project, CharSequence, PsiFileImpl> builder) {
    TREE_BUILDERS.put(languageId, builder);
  }

  static PsiFileImpl buildTree(Project project, String languageId, CharSequence text) {
    BiFunction<Project, CharSequence, PsiFileImpl> builder = TREE_BUILDERS.get(languageId);
    return builder == null ? null : builder.apply(project, text);
  }

  public PsiFile createFileFromText(String name, Language language, CharSequence text, boolean eventSystemEnabled, boolean markAsCopy) {
    FileType fileType = FileTypeRegistry.getFileTypeByName(language.getID());
    LightVirtualFile file = new LightVirtualFile(name, fileType == null ? UnknownFileType.INSTANCE : fileType, text);
    return PsiManager.getInstance(myProject).findFile(file);
  }
}
