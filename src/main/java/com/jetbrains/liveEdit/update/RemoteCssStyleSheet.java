/*
 * Keeps a local, editable PSI copy of a stylesheet that lives in a remote debugging target,
 * fetching its text through the WIP CSS protocol. getFile returns the shared loader's async result
 * for this instance, and onChanged resets that result so the next getFile loads again. While
 * updates are stopped, changes are only counted until startUpdates decides whether to reset.
 * Runnables queued with addIncrementalUpdate are applied to the existing PSI file on the next load
 * instead of fetching text.
 */
package com.jetbrains.liveEdit.update;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.undo.UndoConstants;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.impl.EditorFactoryImpl;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.AsyncValueLoaderManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.DocumentUtil;
import com.intellij.util.Url;
import com.jetbrains.liveEdit.ApplicationInspectorImplKt;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.wip.WipCommandProcessor;
import org.jetbrains.wip.protocol.css.CSSKt;
import org.jetbrains.wip.protocol.css.CSSStyleSheetHeaderValue;

@SuppressWarnings("WeakerAccess")
public final class RemoteCssStyleSheet {
  /**
   * Fixed at true and exposed only through isNeedToGetTextAfterChange.
   */
  private static final boolean NEED_TO_GET_TEXT_AFTER_CHANGE = true;

  @SuppressWarnings("CodeBlock2Expr")
  private static final AsyncValueLoaderManager<RemoteCssStyleSheet, StylesheetFile> FILE_LOADER =
    new AsyncValueLoaderManager<RemoteCssStyleSheet, StylesheetFile>(RemoteCssStyleSheet.class) {
      // Copies the queue and clears it under its lock, so a runnable added afterwards waits for
      // the next load rather than running twice.
      @Override
      public void load(@NotNull RemoteCssStyleSheet styleSheet, @NotNull final AsyncResult<StylesheetFile> mainResult) {
        List<Runnable> updates;
        synchronized (styleSheet.pendingUpdates) {
          updates = new ArrayList<>(styleSheet.pendingUpdates);
          // FILE_LOADER always reset by onChanged, to clean updates we have to check it here (under lock)
          if (!updates.isEmpty()) {
            styleSheet.pendingUpdates.clear();
          }
        }

        // so if we have pending updates, apply it
        if (!updates.isEmpty()) {
          final StylesheetFile psiFile = styleSheet.psiFile;
          // Queued runnables are applied only when a valid PSI file exists; otherwise the queue is
          // already cleared and the full text is fetched instead.
          if (psiFile != null && psiFile.isValid()) {
            Runnable runnable = () -> {
              try {
                for (Runnable update : updates) {
                  update.run();
                }
              }
              catch (Exception e) {
                mainResult.reject(e.getMessage());
                return;
              }

              mainResult.setDone(psiFile);
            };

            Application application = ApplicationManager.getApplication();
            // Runs at once on the dispatch thread; otherwise it is posted with ModalityState.any
            // so it still runs while a modal dialog is open.
            if (application.isDispatchThread()) {
              application.runWriteAction(runnable);
            }
            else {
              application.invokeLater(() -> ApplicationManager.getApplication().runWriteAction(runnable), ModalityState.any());
            }
            // Returning here skips the text request below.
            return;
          }
        }

        // The full text is requested by stylesheet id, and contentLoaded builds or refreshes the
        // PSI file from it.
        styleSheet.commandProcessor.send(CSSKt.GetStyleSheetText(styleSheet.descriptor.styleSheetId()))
          .onSuccess(result -> styleSheet.contentLoaded(result.text(), mainResult))
          .onError(error -> mainResult.reject(error.getMessage()));
      }
    };

  public final Project project;
  public final WipCommandProcessor commandProcessor;

  public final CSSStyleSheetHeaderValue descriptor;
  public final Url url;

  /**
   * Assigned on the first load and reused by every later refresh.
   */
  public volatile Document document;

  private volatile LightVirtualFile virtualFile;

  private volatile StylesheetFile psiFile;

  private volatile AsyncResult<StylesheetFile> file;

  /**
   * Guarded by this object's monitor, which is separate from the pendingUpdates lock.
   */
  private boolean updatesStopped;
  /**
   * Counts the changes reported while updates are stopped.
   */
  private int changedCount;

  private final List<Runnable> pendingUpdates = new ArrayList<>();

  public RemoteCssStyleSheet(@NotNull CSSStyleSheetHeaderValue descriptor, @NotNull Url url, @NotNull WipCommandProcessor commandProcessor, @NotNull Project project) {
    this.descriptor = descriptor;
    this.url = url;
    this.commandProcessor = commandProcessor;
    this.project = project;
  }

  public static boolean isNeedToGetTextAfterChange() {
    return NEED_TO_GET_TEXT_AFTER_CHANGE;
  }

  @NotNull
  public AsyncResult<StylesheetFile> getFile() {
    // Starts a load when no result exists or the last one was reset.
    return FILE_LOADER.get(this);
  }

  private void contentLoaded(@NotNull String text, @NotNull AsyncResult<StylesheetFile> mainResult) {
    LightVirtualFile virtualFile = this.virtualFile;
    // First load: creates the virtual file, document and PSI file once.
    if (virtualFile == null) {
      virtualFile = new LightVirtualFile(url.trimParameters().toDecodedForm(), CssFileType.INSTANCE, text);
      Document document = ((EditorFactoryImpl)EditorFactory.getInstance()).createDocument(text, true, true);
      this.document = document;
      this.virtualFile = virtualFile;
      // Undo recording is disabled on both so that text pushed from the target stays out of the
      // undo history.
      UndoConstants.DONT_RECORD_UNDO.set(document, Boolean.TRUE);
      UndoConstants.DONT_RECORD_UNDO.set(virtualFile, Boolean.TRUE);
      // Binds the document to the virtual file, so PSI built from the file follows this document.
      FileDocumentManagerImpl.registerDocument(document, virtualFile);

      PsiManager psiManager = PsiManager.getInstance(project);
      PsiFile psiFile = ReadAction.compute(() -> psiManager.findFile(RemoteCssStyleSheet.this.virtualFile));
      if (psiFile instanceof StylesheetFile) {
        this.psiFile = (StylesheetFile)psiFile;
        mainResult.setDone((StylesheetFile)psiFile);
      }
      else {
        String message = "cannot create css psi file from stylesheet " + virtualFile.getPath();
        ApplicationInspectorImplKt.getLOG().warn(message);
        mainResult.reject(message);
      }
    }
    else {
      // Later loads replace the file content, then set the document text in an undo-transparent
      // write action on the dispatch thread.
      virtualFile.setContent(null, text, false);
      ApplicationManager.getApplication().invokeLater(() -> {
        if (project.isDisposed()) {
          mainResult.reject("project disposed");
          return;
        }

        WriteAction.run(() -> {
          DocumentUtil.writeInRunUndoTransparentAction(() -> {
            document.setText(text);
          });
          // Committing makes the PSI match the new text before the result is completed.
          PsiDocumentManager.getInstance(project).commitDocument(document);
        });

        mainResult.setDone(psiFile);
      }, ModalityState.any());
    }
  }

  /**
   * Unless updates are stopped, resetting the loader makes the next getFile reload the text.
   */
  public synchronized void onChanged() {
    if (updatesStopped) {
      changedCount++;
    }
    else {
      FILE_LOADER.reset(this);
    }
  }

  public synchronized void stopUpdates() {
    updatesStopped = true;
  }

  /**
   * Suppose one self-made change occurs while stopped: changedCount goes to 1, and ignoreUpdate
   * lowers it to 0, so nothing reloads. With two changes the count becomes 1, so the loader is
   * reset and the count goes back to 0. With no changes the count drops to -1, which absorbs one
   * later change.
   */
  public synchronized void startUpdates(boolean ignoreUpdate) {
    updatesStopped = false;
    // decrement on 1 to - 1 is ignore "self" updates after add and style attribute write
    if (ignoreUpdate) {
      changedCount--;
    }

    if (changedCount > 0) {
      changedCount = 0;
      FILE_LOADER.reset(this);
    }
  }

  /**
   * Queues the runnable, then resumes updates while discounting one change, which is taken to be
   * this edit's own echo.
   */
  public void addIncrementalUpdate(@NotNull Runnable runnable) {
    synchronized (pendingUpdates) {
      pendingUpdates.add(runnable);
    }

    startUpdates(true);
  }

  public void removeIncrementalUpdates() {
    synchronized (pendingUpdates) {
      pendingUpdates.clear();
    }
  }
}
