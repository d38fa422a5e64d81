/*
 * Maps a line number that V8 reports for a stack frame to a nearby line of the local document
 * whose text matches the reported source text, searching upward from that line. Native scripts,
 * scripts without a URL, and scripts whose file or document cannot be found keep the reported
 * line, as does any search that finds no matching line.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.ide.browsers.Url;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.javascript.debugger.Script;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.v8.FrameSourceLineCorrector;

public class IdeaFrameSourceLineCorrector implements FrameSourceLineCorrector {
  private static final Logger LOG = Logger.getInstance(IdeaFrameSourceLineCorrector.class);

  private final Project project;
  private final NodeJSFileFinder finder;

  public IdeaFrameSourceLineCorrector(Project project, NodeJSFileFinder finder) {
    this.project = project;
    this.finder = finder;
  }

  @Override
  public int correct(int line, @NotNull Script script, String sourceLineText) {
    Url url = script.getUrl();
    // we are interested only for our files (e.g. project files)
    if (script.getType() == Script.Type.NATIVE || url == null || NodeJSFileFinder.isModuleName(url.getPath())) {
      return line;
    }

    VirtualFile file = finder.findFile(script, project);
    if (file == null) {
      LOG.info("Cannot correct frame source line, file is null for " + url);
      return line;
    }

    Document document = FileDocumentManager.getInstance().getDocument(file);
    if (document == null) {
      LOG.info("Cannot correct frame source line, document is null for " + url);
      return line;
    }

    // Document text and line offsets are read under a read action, and token.finish in the finally
    // block releases it even when a match returns early.
    AccessToken token = ReadAction.start();
    try {
      CharSequence charsSequence = document.getCharsSequence();

      int attemptCount;
      if (line >= document.getLineCount()) {
        attemptCount = line - document.getLineCount() + 1;
      }
      else {
        attemptCount = 0;
      }

      int currentLine = line - attemptCount;
      while (attemptCount < 5 && currentLine >= 0) {
        int startOffset = document.getLineStartOffset(currentLine);
        int endOffset = document.getLineEndOffset(currentLine);

        // The text between the line's start and end offsets is compared with sourceLineText, and
        // the first matching line wins.
        if (CharArrayUtil.regionMatches(charsSequence, startOffset, endOffset, sourceLineText)) {
          return currentLine;
        }

        attemptCount++;
        currentLine--;
      }
    }
    finally {
      token.finish();
    }

    LOG.info("Cannot correct frame source line, cannot match source line text '" + sourceLineText + "' for " + script.getUrl());
    return line;
  }
}
