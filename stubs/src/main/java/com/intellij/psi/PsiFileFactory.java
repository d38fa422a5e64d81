// Stands in for the host IDE's API: makes a file that is not on disk from a text (see PsiManager for how its tree is made).
package com.intellij.psi;

import com.intellij.json.JsonFileType;
import com.intellij.json.JsonLanguage;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.project.Project;

public final class PsiFileFactory {
  private final Project myProject;

  private PsiFileFactory(Project project) {
    myProject = project;
  }

  public static PsiFileFactory getInstance(Project project) {
    return new PsiFileFactory(project);
  }

  public PsiFile createFileFromText(String name, FileType fileType, String text) {
    return PsiManager.createFile(myProject, null, name, fileType, text);
  }

  public PsiFile createFileFromText(String name, Language language, String text) {
    FileType type = JsonLanguage.INSTANCE.equals(language) ? JsonFileType.INSTANCE
                    : JavaScriptFileType.INSTANCE.getLanguage().equals(language) ? JavaScriptFileType.INSTANCE : UnknownFileType.INSTANCE;
    return createFileFromText(name, type, text);
  }
}
