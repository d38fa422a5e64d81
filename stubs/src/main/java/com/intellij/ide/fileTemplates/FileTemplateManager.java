// Stands in for the host IDE's API: the file templates; an internal template NAME is the resource fileTemplates/internal/NAME.EXT.ft of a plug-in.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class FileTemplateManager {
  private static final String[] EXTENSIONS = {"json", "js", "ts", "html", "css", "txt"};

  private final Project myProject;

  private FileTemplateManager(Project project) {
    myProject = project;
  }

  public static FileTemplateManager getInstance(Project project) {
    // Each call builds a new manager in this stub, unlike the IntelliJ Platform, where getInstance
    // gives the project's single service.
    return new FileTemplateManager(project);
  }

  public FileTemplate getInternalTemplate(String templateName) {
    for (String extension : EXTENSIONS) {
      try (InputStream stream = FileTemplateManager.class.getResourceAsStream("/fileTemplates/internal/" + templateName + "." + extension + ".ft")) {
        if (stream != null) {
          return new FileTemplate(templateName, extension, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    throw new IllegalStateException("Template not found: " + templateName);
  }
}
