// Stands in for the host IDE's API: creates a file from a template in a directory (the project's name is the PROJECT_NAME property).
package com.intellij.ide.actions;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class CreateFileFromTemplateAction {
  private CreateFileFromTemplateAction() {
  }

  /**
   * defaultTemplateProperty and openFile are ignored in this stub, so the new file is never opened
   * in an editor, and only PROJECT_NAME and NAME are given to the template.
   */
  public static PsiFile createFileFromTemplate(String name, FileTemplate template, PsiDirectory dir, String defaultTemplateProperty,
                                               boolean openFile) {
    Project project = dir.getProject();
    String fileName = name.contains(".") ? name : name + "." + template.getExtension();
    Path path = dir.getVirtualFile().toNioPath().resolve(fileName);
    String text = template.getText(Map.of("PROJECT_NAME", project.getName(), "NAME", fileName.substring(0, fileName.lastIndexOf('.'))));
    try {
      Files.writeString(path, text, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path));
  }
}
