/*
 * Forwards content changes of CSS and script files to LiveEditManager. after keeps only
 * non-plain-text PSI files from projects where live edit is operable and groups them by project.
 * Later, on the application thread, once all documents of each non-disposed project are committed,
 * it calls schedule for that project.
 */
package com.jetbrains.liveEdit;

import com.intellij.javascript.debugger.JsFileUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPlainText;
import com.intellij.psi.css.CssFileType;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class LiveEditBulkFileListener implements BulkFileListener {
  private final LiveEditManager liveEditManager;

  public LiveEditBulkFileListener(@NotNull LiveEditManager liveEditManager) {
    this.liveEditManager = liveEditManager;
  }

  @Override
  public void after(@NotNull List<? extends VFileEvent> events) {
    // Bails out before inspecting any event when live edit is not operable at all.
    if (!liveEditManager.isOperable()) {
      return;
    }

    // Created lazily so a batch with no matching file allocates nothing.
    List<PsiFile> psiFiles = null;
    for (VFileEvent event : events) {
      if (event instanceof VFileContentChangeEvent) {
        VirtualFile file = ((VFileContentChangeEvent)event).getFile();
        FileType fileType = file.getFileType();
        if (fileType == CssFileType.INSTANCE || JsFileUtil.isScript(fileType)) {
          Project project = ProjectUtil.guessProjectForContentFile(file, fileType);
          if (project != null && liveEditManager.isOperable(project)) {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            // PsiPlainText results are skipped, so only files parsed as CSS or script are
            // scheduled.
            if (psiFile != null && !(psiFile instanceof PsiPlainText)) {
              if (psiFiles == null) {
                psiFiles = new SmartList<>();
              }
              psiFiles.add(psiFile);
            }
          }
        }
      }
    }

    if (ContainerUtil.isEmpty(psiFiles)) {
      return;
    }

    MultiMap<Project, PsiFile> projectToPsiFiles = MultiMap.createSmart();
    for (PsiFile psiFile : psiFiles) {
      projectToPsiFiles.putValue(psiFile.getProject(), psiFile);
    }

    // Scheduling is deferred through invokeLater and then performWhenAllCommitted, so schedule
    // sees PSI matching the documents. Projects disposed in between are skipped.
    ApplicationManager.getApplication().invokeLater(() -> {
      for (Project project : projectToPsiFiles.keySet()) {
        if (!project.isDisposed()) {
          Collection<PsiFile> psiFilesPerProject = projectToPsiFiles.get(project);
          PsiDocumentManager.getInstance(project).performWhenAllCommitted(() -> liveEditManager.schedule(psiFilesPerProject, project));
        }
      }
    });
  }
}
