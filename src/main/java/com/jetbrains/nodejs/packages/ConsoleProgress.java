/*
 * Draws a text spinner at the end of a console while its process runs. A Swing-thread alarm fires
 * every DELAY_MILLIS; each tick removes the previously appended spinner character and appends the
 * next one from a four-character cycle. Process start and termination events drive start and stop,
 * and stop removes the last character. Only the first start schedules ticks, and the alarm
 * reference is never cleared, so an instance spins at most once.
 */
package com.jetbrains.nodejs.packages;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsoleProgress {
  private final ConsoleViewImpl myConsoleView;
  private final AtomicReference<Alarm> myAlarmRef = new AtomicReference<>();

  private static long DELAY_MILLIS = 100;

  private int myCounter = 0;
  
  /**
   * Document offset of the last spinner character appended, or -1 when none is pending removal.
   */
  private int myPrevOffset = -1;
  
  @Nullable
  public static ConsoleProgress install(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    // Returns null for other console views, since the spinner edits the editor document of a
    // ConsoleViewImpl.
    if (consoleView instanceof ConsoleViewImpl) {
      return new ConsoleProgress((ConsoleViewImpl)consoleView, processHandler);
    }
    return null;
  }

  public ConsoleProgress(@NotNull ConsoleViewImpl consoleView, @NotNull ProcessHandler processHandler) {
    myConsoleView = consoleView;
    // If the process has already ended, no listener is added and the spinner never starts.
    if (!processHandler.isProcessTerminated()) {
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void startNotified(ProcessEvent event) {
          start();
        }

        @Override
        public void processTerminated(ProcessEvent event) {
          stop();
        }
      });
    }
  }

  private char nextChar() {
    ++myCounter;
    return getCurrentChar();
  }

  private char getCurrentChar() {
    // The index is the counter mod 4, so after the first nextChar (counter 1) a backslash is
    // shown, then '|', '/' and '-'.
    return "-\\|/".charAt(myCounter % 4);
  }

  private void start() {
    final Alarm alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
    // A second start loses the compare-and-set, disposes its own alarm and leaves the existing one
    // running.
    if (!myAlarmRef.compareAndSet(null, alarm)) {
      Disposer.dispose(alarm);
      return;
    }
    alarm.addRequest(new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          public void run() {
            Document document = getDocument();
            if (document != null) {
              undoPrevInsert(document);
              int offset = document.getTextLength();
              final char ch = nextChar();
              document.insertString(offset, Character.toString(ch));
              myPrevOffset = offset;
            }
          }
        });
        // Re-queues itself after each tick, so ticks repeat until stop cancels and disposes the
        // alarm.
        alarm.addRequest(this, DELAY_MILLIS);
      }
    }, DELAY_MILLIS);
  }

  @Nullable
  private Document getDocument() {
    final Editor editor = myConsoleView.getEditor();
    return editor != null ? editor.getDocument() : null;
  }

  private void undoPrevInsert(@NotNull Document document) {
    CharSequence sequence = document.getCharsSequence();
    if (myPrevOffset >=0 && myPrevOffset < sequence.length()) {
      char ch = sequence.charAt(myPrevOffset);
      // Deletes only if that offset still holds the character last inserted (the counter has not
      // moved since), so other text is left alone.
      if (ch == getCurrentChar()) {
        document.deleteString(myPrevOffset, myPrevOffset + 1);
      }
    }
    myPrevOffset = -1;
  }

  private void stop() {
    // Runs on the UI thread in any modality state, so cleanup happens even while a modal dialog is
    // open.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        final Alarm alarm = myAlarmRef.get();
        if (alarm != null) {
          alarm.cancelAllRequests();
          Disposer.dispose(alarm);
        }
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          public void run() {
            Document document = getDocument();
            if (document != null) {
              undoPrevInsert(document);
            }
          }
        });

      }
    }, ModalityState.any());
  }
}
