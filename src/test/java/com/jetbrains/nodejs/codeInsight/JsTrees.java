package com.jetbrains.nodejs.codeInsight;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.ArrayUtil;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Sets up what the code insight tests work on: files, the core modules library, and the trees the host's parser gives. */
public final class JsTrees {
  private JsTrees() {
  }

  public static VirtualFile write(Path file, String text) throws IOException {
    Files.createDirectories(file.getParent());
    return LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(file, text));
  }

  /** A "Node.js Core Modules" library of the named modules (files NAME.js in the folder), used in the whole project. */
  static void coreLibrary(Project project, Path folder, String... modules) throws IOException {
    VirtualFile[] files = new VirtualFile[modules.length];
    for (int i = 0; i < modules.length; i++) {
      files[i] = write(folder.resolve(modules[i] + ".js"), "exports.x = 1;\n");
    }
    String name = "Node.js v20.0.0 Core Modules";
    ScriptingLibraryModel library = JSLibraryManager.getInstance(project).createLibrary(name, files, VirtualFile.EMPTY_ARRAY,
                                                                                      ArrayUtil.EMPTY_STRING_ARRAY,
                                                                                      ScriptingLibraryModel.LibraryLevel.PROJECT, false);
    library.setFrameworkDescriptor(new ScriptingFrameworkDescriptor(NodeCoreModulesManager.NODE_CORE_MODULE_FRAMEWORK_NAME, "20.0.0"));
    JSLibraryManager.getInstance(project).commitChanges();
    JSLibraryMappings.getInstance(project).associateWithProject(name);
  }

  /** The file's tree as the host's parser gives it: the elements in place of the file's text, which they must spell. */
  public static PsiFile parsed(Project project, VirtualFile file, PsiElement... elements) throws IOException {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    for (PsiElement child : psiFile.getChildren()) {
      child.delete();
    }
    for (PsiElement element : elements) {
      psiFile.add(element);
    }
    assertEquals(new String(file.contentsToByteArray()), psiFile.getText());
    return psiFile;
  }
}
