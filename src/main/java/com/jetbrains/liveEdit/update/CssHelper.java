/*
 * Pushes local CSS edits to stylesheets loaded in a debugged page, using CSS protocol commands.
 * Local files are matched to remote stylesheets through sourceEquals, which the executor,
 * collectEffective and processStylesheets all use. A whole-file change sends the full new text to
 * each matching sheet. A single-property change finds the same ruleset by position in the remote
 * PSI file and checks that its selectors have the same shape. It then sends one ranged declaration
 * edit, with the sheet's updates stopped until the response arrives.
 */
package com.jetbrains.liveEdit.update;

import com.intellij.javascript.debugger.DebuggableFileFinder;
import com.intellij.javascript.debugger.JavaScriptDebugProcess;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfoRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorList;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.jetbrains.liveEdit.ApplicationInspectorImplKt;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.connection.VmConnection;
import org.jetbrains.jsonProtocol.Request;
import org.jetbrains.wip.protocol.css.CSSKt;
import org.jetbrains.wip.protocol.css.SetStyleTextsResult;
import org.jetbrains.wip.protocol.css.SourceRange;
import org.jetbrains.wip.protocol.css.StyleDeclarationEdit;

public final class CssHelper {
  @NotNull
  public static SetSourceExecutor createSetSourceExecutor(@NotNull final List<RemoteCssStyleSheet> styleSheets, @NotNull final JavaScriptDebugProcess<? extends VmConnection> debugProcess) {
    // For every stylesheet whose URL matches the file, the full new source is sent, giving one
    // promise per matching sheet, or an empty list when none match.
    final SetSourceExecutor executor = new SetSourceExecutor() {
      @Override
      @NotNull
      public List<Promise<?>> execute(@NotNull VirtualFile file, @NotNull CharSequence source) {
        // Created only on the first match, so a file matching no sheet allocates nothing.
        List<Promise<?>> callbacks = null;
        for (RemoteCssStyleSheet styleSheet : styleSheets) {
          if (sourceEquals(file, styleSheet.url, styleSheet.project, debugProcess.getFinder())) {
            if (callbacks == null) {
              callbacks = new SmartList<>();
            }

            callbacks.add(styleSheet.commandProcessor.send(CSSKt.SetStyleSheetText(styleSheet.descriptor.styleSheetId(), source)));
            // The pending incremental updates on this sheet are removed once the full-text
            // replacement has been queued.
            styleSheet.removeIncrementalUpdates();
          }
        }
        return callbacks == null ? Collections.emptyList() : callbacks;
      }
    };
    return executor;
  }

  private static boolean sourceEquals(@NotNull VirtualFile file, @NotNull Url remoteUrl, @NotNull Project project, @NotNull DebuggableFileFinder fileFinder) {
    // Matches if the finder resolves the remote URL back to this exact file, or if the URL equals
    // any of the file's remote URLs ignoring parameters; the comparison is case-sensitive only on
    // case-sensitive file systems.
    return file.equals(fileFinder.findFile(remoteUrl, project, true, null, null)) || Urls.equalsIgnoreParameters(remoteUrl, fileFinder.getRemoteUrls(file), SystemInfoRt.isFileSystemCaseSensitive);
  }

  @NotNull
  private static SourceRange getSourceRange(@NotNull Document document, @NotNull PsiElement element) {
    // Converts the element's document offsets into line and column pairs. For example, an element
    // at offset 10 with length 5, on a line starting at offset 8, gives start (line, 2) and end
    // column 7, which is widened to 8 below.
    final int startOffset = element.getNode().getStartOffset();
    final int endOffset = startOffset + element.getNode().getTextLength();

    final int startLineNumber = document.getLineNumber(startOffset);
    final int startColumnNumber = startOffset - document.getLineStartOffset(startLineNumber);
    final int endLineNumber = document.getLineNumber(endOffset);
    final int endColumnNumber = endOffset - document.getLineStartOffset(endLineNumber);

    // The end column is set one past the column of the computed end offset.
    SourceRange range = new SourceRange(startLineNumber, startColumnNumber, endLineNumber, endColumnNumber + 1);
    return range;
  }

  /**
   * Compares shape, not text: both lists must be non-null, hold the same number of selectors with
   * equal specificity, and have the same element count. Each element must be a simple selector on
   * both sides with the same universal flag, so ".a" and ".b" count as equal.
   */
  private static boolean compareSelectorList(@Nullable CssSelectorList localSelectorList, @Nullable CssSelectorList remoteSelectorList) {
    if (localSelectorList == null || remoteSelectorList == null) {
      return false;
    }

    CssSelector[] localSelectors = localSelectorList.getSelectors();
    CssSelector[] remoteSelectors = remoteSelectorList.getSelectors();
    if (localSelectors.length != remoteSelectors.length) {
      return false;
    }

    for (int i = 0; i < remoteSelectors.length; i++) {
      CssSelector localSelector = localSelectors[i];
      CssSelector remoteSelector = remoteSelectors[i];
      if (localSelector.getSpecificity().compareTo(remoteSelector.getSpecificity()) != 0) {
        return false;
      }

      final PsiElement[] localSelectorElements = localSelector.getElements();
      final PsiElement[] remoteSelectorElements = remoteSelector.getElements();
      if (localSelectorElements.length != remoteSelectorElements.length) {
        return false;
      }

      for (int j = 0; j < localSelectorElements.length; j++) {
        final PsiElement localElement = localSelectorElements[j];
        if (!(localElement instanceof CssSimpleSelector) || !(remoteSelectorElements[j] instanceof CssSimpleSelector)) {
          return false;
        }

        final CssSimpleSelector localSelectorElement = (CssSimpleSelector) localElement;
        final CssSimpleSelector remoteSelectorElement = (CssSimpleSelector) remoteSelectorElements[j];
        if (localSelectorElement.isUniversalSelector() != remoteSelectorElement.isUniversalSelector()) {
          return false;
        }
      }
    }

    return true;
  }

  @NotNull
  public static Processor<RemoteCssStyleSheet> createSetCssPropertyProcessor(@NotNull final CssDeclaration localDeclaration, @Nullable final CharSequence value) {
    // Returns false from process, so processStylesheets goes on to every matching stylesheet
    // rather than stopping at the first.
    Processor<RemoteCssStyleSheet> processor = new Processor<RemoteCssStyleSheet>() {
      @Override
      public boolean process(final RemoteCssStyleSheet styleSheet) {
        // The edit runs only once the sheet's PSI file is available; a rejected lookup is logged
        // instead.
        styleSheet.getFile()
          .doWhenDone(file -> {
            StylesheetFile remoteFile = (StylesheetFile) file;

            final String styleSheetId = styleSheet.descriptor.styleSheetId();

            final CssDeclaration remoteDeclaration;
            Request<SetStyleTextsResult> message;
            final String newIdeaValue;

            // All PSI reads happen under this read action. The request, the value and the remote
            // declaration are captured so that the network send runs after the token is finished.
            AccessToken token = ReadAction.start();
            try {
              if (!localDeclaration.isValid()) { // make sure that declaration isn't removed out of read action
                return;
              }

              CssRuleset cssRuleset = PsiTreeUtil.getParentOfType(localDeclaration, CssRuleset.class);
              CssStylesheet cssStyleSheet = PsiTreeUtil.getParentOfType(cssRuleset, CssStylesheet.class);
              if (cssStyleSheet == null) {
                return;
              }

              // The ruleset is matched by its position among the rulesets that getRulesets(true)
              // returns. If that position is past the end of the remote list, nothing is sent.
              int sourceRulesetIndex = ArrayUtil.indexOf(cssStyleSheet.getRulesets(true), cssRuleset);
              CssStylesheet remoteCssStylesheet = remoteFile.getStylesheet();
              assert remoteCssStylesheet != null;
              CssRuleset[] remoteCssRulesets = remoteCssStylesheet.getRulesets(true);
              if (sourceRulesetIndex >= remoteCssRulesets.length) {
                return;
              }

              CssRuleset remoteRuleset = remoteCssRulesets[sourceRulesetIndex];
              // Guards against the same index naming a different rule when the local and remote
              // sheets have diverged.
              if (!compareSelectorList(cssRuleset.getSelectorList(), remoteRuleset.getSelectorList())) {
                return;
              }

              // Builds text such as "color:red;"; a null value gives "color:;".
              final String text = localDeclaration.getPropertyName() + ':' + (value == null ? "" : value) + ';';
              Document document = styleSheet.document;
              assert document != null;

              final CssBlock remoteCssBlock = remoteRuleset.getBlock();
              remoteDeclaration = remoteCssBlock == null ? null : remoteCssBlock.findDeclaration(localDeclaration.getPropertyName(), false);
              if (remoteDeclaration == null) {
                if (remoteCssBlock == null) {
                  return;
                }

                // The offset of the block's last character, its closing brace. For a block "{a:b}"
                // at offset 20, length 5, this is 24. An empty range there inserts the declaration
                // just before the brace.
                int endOffset = remoteCssBlock.getNode().getStartOffset() + remoteCssBlock.getNode().getTextLength() - 1; // before }
                int endLine = document.getLineNumber(endOffset);
                int endColumn = endOffset - document.getLineStartOffset(endLine);
                StyleDeclarationEdit styleDeclarationEdit = new StyleDeclarationEdit(styleSheetId, new SourceRange(endLine, endColumn, endLine, endColumn), text);
                message = CSSKt.SetStyleTexts(Collections.singletonList(styleDeclarationEdit));
              }
              else {
                // An existing remote declaration is replaced in place over its own source range.
                StyleDeclarationEdit styleDeclarationEdit = new StyleDeclarationEdit(styleSheetId, getSourceRange(document, remoteDeclaration), text);
                message = CSSKt.SetStyleTexts(Collections.singletonList(styleDeclarationEdit));
              }

              CssTermList cssDeclarationValue = localDeclaration.getValue();
              // The local value text, later written into the remote PSI declaration when an
              // incremental update is possible.
              newIdeaValue = cssDeclarationValue == null ? null : cssDeclarationValue.getText();
            }
            finally {
              token.finish();
            }

            doSendMessage(message, newIdeaValue, remoteDeclaration, styleSheet);
          })
          .doWhenRejected(error -> {
            // The rejection reason is cast to String, and "internal error" is used when it is
            // null.
            ApplicationInspectorImplKt.getLOG()
              .error("Cannot get PSI CSS file: " + ObjectUtils.notNull((String)error, "internal error"));
          });
        return false;
      }

      private void doSendMessage(@NotNull final Request<SetStyleTextsResult> message,
                                 @Nullable final String newIdeaValue,
                                 @Nullable final CssDeclaration remoteDeclaration,
                                 @NotNull final RemoteCssStyleSheet styleSheet) {
        // Updates are stopped before sending. Both the success and error callbacks decide how
        // updates resume, so every outcome ends with updates restarted or an incremental update
        // queued.
        styleSheet.stopUpdates();
        styleSheet.commandProcessor.send(message).onSuccess((response) -> {
          // A full refresh is needed if the class asks for text after changes, or if there is no
          // value or no valid remote declaration to patch. Otherwise the new value is applied to
          // the remote PSI directly.
          if (RemoteCssStyleSheet.isNeedToGetTextAfterChange() || newIdeaValue == null || remoteDeclaration == null || !remoteDeclaration.isValid()) {
            styleSheet.startUpdates(false);
          }
          else {
            styleSheet.addIncrementalUpdate(() -> remoteDeclaration.setValue(newIdeaValue));
          }
        }).onError((throwable) -> {
          styleSheet.startUpdates(false);
        });
      }
    };
    return processor;
  }

  @NotNull
  public static List<VirtualFile> collectEffective(@NotNull List<RemoteCssStyleSheet> list, @NotNull Collection<VirtualFile> files, @NotNull Project project, @NotNull DebuggableFileFinder fileFinder) {
    // Keeps the order of files. The break adds each file at most once even if several sheets match
    // it, and an empty list is returned when none match.
    List<VirtualFile> effectiveFiles = null;
    for (VirtualFile file : files) {
      for (RemoteCssStyleSheet styleSheet : list) {
        if (sourceEquals(file, styleSheet.url, project, fileFinder)) {
          if (effectiveFiles == null) {
            effectiveFiles = new SmartList<>();
          }
          effectiveFiles.add(file);
          break;
        }
      }
    }
    return effectiveFiles == null ? Collections.emptyList() : effectiveFiles;
  }

  /**
   * Visits the stylesheets matching the file in list order, stopping at the first one for which
   * the processor returns true.
   */
  public static void processStylesheets(@NotNull List<RemoteCssStyleSheet> list,
                                        @NotNull VirtualFile file,
                                        @NotNull DebuggableFileFinder fileFinder,
                                        @NotNull Processor<RemoteCssStyleSheet> processor) {
    for (RemoteCssStyleSheet styleSheet : list) {
      if (sourceEquals(file, styleSheet.url, styleSheet.project, fileFinder) && processor.process(styleSheet)) {
        break;
      }
    }
  }

}
