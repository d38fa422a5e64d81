/*
 * Runs a batch of transfer operations against one server in the background, with run delegating to
 * doRun. The login is checked first, then a connection is opened and wrapped in an
 * ExecutionContext that every operation and the subclass share. A subclass must follow this order
 * of calls: prepareOperations once, then getNextOperation until it returns null, with
 * getDoneStepsNumber and getTotalStepsNumber read before each operation for the progress bar, and
 * assertAllExecuted once after the loop. A failing operation is counted and logged without
 * stopping the batch. The summary is built from the context's counters, and the connection is
 * released on every path once it has been opened.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.ssh.ConnectionOwner;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.plugins.webDeployment.ui.DeploymentNotifier;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;
import com.jetbrains.plugins.webDeployment.ui.auth.AuthHelper;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * A background run of transfer operations on one server: it connects, lets the subclass prepare and hand out the operations,
 * executes them one by one, and tells the File Transfer console (and, through a balloon, the user) how it went.
 */
public abstract class TransferTask extends Task.Backgroundable {
  private final Project myProject;
  private final ConnectionOwner myOwner;
  private final PublishConfig myConfig;
  private final Deployable myServer;
  private final String myTitle;
  private final boolean myShowSuccess;
  private final boolean myPrintSummary;
  @Nullable private final DeploymentRevisionTracker myRevisionTracker;

  protected TransferTask(Project project, ConnectionOwner owner, boolean canBeCancelled, PublishConfig config, Deployable server,
                         String title, boolean showSuccess, boolean printSummary, boolean trackRevisions,
                         @Nullable DeploymentRevisionTracker revisionTracker) {
    super(project, title, canBeCancelled);
    myProject = project;
    myOwner = owner;
    myConfig = config;
    myServer = server;
    myTitle = title;
    myShowSuccess = showSuccess;
    myPrintSummary = printSummary;
    // The tracker reaches the ExecutionContext only when trackRevisions is true; otherwise
    // operations see null even if a tracker was passed.
    myRevisionTracker = trackRevisions ? revisionTracker : null;
  }

  @Override
  public void run(@NotNull ProgressIndicator pi) {
    doRun(pi);
  }

  /**
   * When this is false the progress fraction is never set, and the indicator shows only the
   * per-operation text.
   */
  protected abstract boolean isMultipleOperations();

  /** Called once connected, before the first operation is asked for; false ends the run. */
  protected abstract boolean prepareOperations(ExecutionContext context) throws FileSystemException;

  @Nullable
  protected abstract TransferOperation getNextOperation();

  /**
   * Read together with getTotalStepsNumber before each operation: for example, 3 done of 12 total
   * gives a fraction of 0.25.
   */
  protected abstract int getDoneStepsNumber();

  /**
   * A total of 0 or less skips the fraction update, so a subclass that cannot count steps causes
   * no division by zero.
   */
  protected abstract int getTotalStepsNumber();

  /**
   * Receives the number of operations handed out, failed ones included, and how many of them threw
   * FileSystemException; what it checks is up to the subclass.
   */
  protected abstract void assertAllExecuted(int totalProcessed, int failed);

  /**
   * A health message is a completion summary: a successful INFO summary is dropped when
   * showSuccess is off, while error balloons and non-health messages are always shown.
   */
  protected void showBalloon(MessageType messageType, String s, boolean isHealthMessage) {
    if (isHealthMessage && messageType == MessageType.INFO && !myShowSuccess) {
      return;
    }
    DeploymentNotifier.notifyWithBalloon(null, s, messageType.toNotificationType(), null, myProject, FileTransferToolWindow.ID_PROVIDER);
  }

  /**
   * The console filters output by the project's trace level, so detailed text may not appear.
   */
  protected void print(String text, ConsoleViewContentType contentType) {
    FileTransferToolWindow.printWithTimestamp(myProject, myServer, text, contentType, myConfig.getTraceLevel());
  }

  protected void doRun(@NotNull ProgressIndicator pi) {
    // Returns before the try block, so no connection exists yet and the finally release is never
    // reached.
    if (!AuthHelper.ensureAuthSpecified(myProject, myServer, false, myOwner)) {
      String message = WDBundle.message("login.not.specified.for.0", myServer.getName());
      print(message, ConsoleViewContentType.ERROR_OUTPUT);
      showBalloon(MessageType.ERROR, message, false);
      return;
    }
    // Starts as null so that finally releases only a connection that openConnection actually
    // returned.
    RemoteConnection connection = null;
    int processed = 0;
    int failed = 0;
    try {
      connection = RemoteConnectionManager.getInstance().openConnection(myOwner, myTitle, myServer, FileTransferConfig.Origin.Default, null, pi);
      ExecutionContext context = new ExecutionContext(myProject, myConfig, myServer, connection, pi, myRevisionTracker);
      // A false result ends the run silently, with no summary or balloon, though finally still
      // releases the connection.
      if (!prepareOperations(context)) {
        return;
      }
      TransferOperation operation;
      while ((operation = getNextOperation()) != null) {
        // Cancelling throws ProcessCanceledException, which is caught below; operations already
        // executed stay done, and no summary or balloon follows.
        pi.checkCanceled();
        pi.setText(operation.getProgressText(context));
        int total = getTotalStepsNumber();
        if (isMultipleOperations() && total > 0) {
          pi.setFraction((double)getDoneStepsNumber() / total);
        }
        print(operation.getDetailedText(context), ConsoleViewContentType.NORMAL_OUTPUT);
        // Only FileSystemException is handled per operation, so the loop moves on to the next one;
        // any other exception leaves doRun through finally.
        try {
          operation.execute(context);
        }
        catch (FileSystemException e) {
          failed++;
          print(operation.getErrorMessage(context, PublishUtils.getMessage(e, true)), ConsoleViewContentType.ERROR_OUTPUT);
        }
        // Counts every operation handed out, including failed ones, so processed is always at
        // least failed.
        processed++;
      }
      assertAllExecuted(processed, failed);
      StringBuilder details = new StringBuilder();
      // Each counter key is a message key formatted with its count, and entries are joined with ",
      // " in the map's iteration order: for example, two counters become "A, B".
      for (Map.Entry<String, Integer> counter : context.getCounters().entrySet()) {
        details.append(details.length() == 0 ? "" : ", ").append(WDBundle.message(counter.getKey(), counter.getValue()));
      }
      String summary = failed == 0 ? WDBundle.message("transfer.completed", myTitle, details)
                                   : WDBundle.message("transfer.completed.with.errors", myTitle, failed, details);
      if (myPrintSummary) {
        print(summary, failed == 0 ? ConsoleViewContentType.SYSTEM_OUTPUT : ConsoleViewContentType.ERROR_OUTPUT);
      }
      // Passed as a health message, so a clean run's INFO balloon obeys showSuccess while an ERROR
      // summary always appears.
      showBalloon(failed == 0 ? MessageType.INFO : MessageType.ERROR, summary, true);
    }
    catch (ProcessCanceledException e) {
      print(WDBundle.message("transfer.cancelled", myTitle), ConsoleViewContentType.ERROR_OUTPUT);
    }
    catch (FileSystemException e) {
      String message = WDBundle.message("transfer.failed", myTitle, PublishUtils.getMessage(e, true));
      print(message, ConsoleViewContentType.ERROR_OUTPUT);
      showBalloon(MessageType.ERROR, message, false);
      PublishUtils.showLoginDialogAfterAuthFail(e, myServer);
    }
    finally {
      if (connection != null) {
        connection.release();
      }
    }
  }
}
