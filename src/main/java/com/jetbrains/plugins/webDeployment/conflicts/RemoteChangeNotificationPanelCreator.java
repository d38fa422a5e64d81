package com.jetbrains.plugins.webDeployment.conflicts;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTrackerBase;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes the banner that an editor shows for what the check of its file on the default server found. */
public abstract class RemoteChangeNotificationPanelCreator {
  protected final VirtualFile myFile;
  protected final Deployable myServer;
  protected final Project myProject;

  protected RemoteChangeNotificationPanelCreator(VirtualFile file, Deployable server, Project project) {
    myFile = file;
    myServer = server;
    myProject = project;
  }

  /** The banner for the editor, or null when there is nothing to tell. */
  @Nullable
  public abstract EditorNotificationPanel createPanel(@NotNull FileEditor editor);

  /**
   * Every banner has a dismiss link. It removes the panel from this editor only; other editors on
   * the same file keep theirs.
   */
  protected EditorNotificationPanel createPanel(@NotNull FileEditor editor, String text) {
    EditorNotificationPanel panel = new EditorNotificationPanel();
    panel.setText(text);
    panel.createActionLabel(WDBundle.message("remote.change.dismiss"), () -> RemoteChangeNotifier.getInstance(myProject).hideNotification(editor));
    return panel;
  }

  /** The file changed on the server since it was last transferred, and differs from the local one. */
  public static class Update extends RemoteChangeNotificationPanelCreator {
    @Nullable private final DeploymentRevisionTracker.Revision myRevision;

    public Update(VirtualFile file, Deployable server, PublishConfig config, @Nullable DeploymentRevisionTracker.Revision revision, Project project) {
      super(file, server, project);
      myRevision = revision;
    }

    @Override
    public EditorNotificationPanel createPanel(@NotNull FileEditor editor) {
      // With no base revision recorded, the text only says the file differs. With one, it says the
      // file changed on the server.
      String key = myRevision == null ? "remote.change.differs" : "remote.change.changed";
      return createPanel(editor, WDBundle.message(key, myFile.getName(), myServer.getName()));
    }
  }

  /** The file is gone from the server; told only for files that were transferred, since others were never there. */
  public static class Delete extends RemoteChangeNotificationPanelCreator {
    public Delete(VirtualFile file, Deployable server, Project project) {
      super(file, server, project);
    }

    @Override
    public EditorNotificationPanel createPanel(@NotNull FileEditor editor) {
      // The base revision is looked up again when the banner is built, not when the check ran. A
      // file with no recorded revision gets no banner at all.
      if (ProjectDeploymentRevisionTracker.getInstance(myProject).getBaseRevision(myFile.getPath(), myServer) == null) {
        return null;
      }
      return createPanel(editor, WDBundle.message("remote.change.deleted", myFile.getName(), myServer.getName()));
    }
  }

  /** The file on the server is too large to be compared. */
  public static class TooLargeFile extends RemoteChangeNotificationPanelCreator {
    private final FileObject myRemoteFile;

    public TooLargeFile(VirtualFile file, Deployable server, Project project, FileObject remoteFile, DeploymentPathMapping mapping) {
      super(file, server, project);
      myRemoteFile = remoteFile;
    }

    @Override
    public EditorNotificationPanel createPanel(@NotNull FileEditor editor) {
      // The size limit appears in the text so the user sees which threshold was crossed.
      return createPanel(editor, WDBundle.message("remote.change.too.large", myRemoteFile.getName().getPath(), myServer.getName(),
                                                  DeploymentRevisionTrackerBase.MAX_FILE_SIZE));
    }
  }

  /** The check was cancelled; the banner offers to check again. */
  public static class Cancel extends RemoteChangeNotificationPanelCreator {
    private final PublishConfig myConfig;

    public Cancel(VirtualFile file, Project project, PublishConfig config, Deployable server) {
      super(file, server, project);
      myConfig = config;
    }

    @Override
    public EditorNotificationPanel createPanel(@NotNull FileEditor editor) {
      EditorNotificationPanel panel = createPanel(editor, WDBundle.message("remote.change.cancelled", myFile.getName(), myServer.getName()));
      // Check again goes through the default-server test, so it does nothing once a different
      // server is the default.
      panel.createActionLabel(WDBundle.message("remote.change.check.again"),
                              () -> RemoteChangeNotifier.getInstance(myProject).updateNotifications(myFile, myConfig, myServer));
      return panel;
    }
  }
}
