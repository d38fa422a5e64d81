package com.jetbrains.liveEdit;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

/**
 * Reloads the pages of a project's debug sessions that show a changed file; with upload, the file's changes are saved
 * first so that the server serves them.
 */
final class PageReloader {
  /**
   * Holds only static factories and is never instantiated.
   */
  private PageReloader() {
  }

  /** The pages that have the tag. */
  @NotNull
  static Runnable createReloadBelongsToProject(@NotNull XmlTag tag, boolean upload) {
    // The selector is computed once, when the task is made, so later edits to the tag do not
    // change which pages are reloaded.
    return createReloadBelongsToProject(tag, new CssSelectorCreator().create(tag).getSelector(), upload);
  }

  /** The pages that have the element the selector finds, the tag of the file. */
  @NotNull
  static Runnable createReloadBelongsToProject(@NotNull XmlTag tag, @NotNull CharSequence selector, boolean upload) {
    return () -> {
      // Saving runs inside the task and before the reload, so reloaded pages see the saved text;
      // without upload nothing is saved.
      save(upload);
      ApplicationInspector.getInstance().reloadPagesContainingElement(tag.getProject(), selector);
    };
  }

  /** All pages of the project: the file has no tag to find its pages by. */
  @NotNull
  static Runnable createReloadBelongsToProject(@NotNull XmlFile file, boolean upload) {
    return () -> {
      save(upload);
      ApplicationInspector.getInstance().reloadPages(file.getProject());
    };
  }

  private static void save(boolean upload) {
    if (upload) {
      // Saves every open document, not only the one that changed.
      FileDocumentManager.getInstance().saveAllDocuments();
    }
  }
}
