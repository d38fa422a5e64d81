/*
 * Generates a Node.js project from a tagged GitHub repository through the base generator. After
 * generation it looks for an init script and a README in the new project directory. If it finds
 * either, it shows a sticky notification telling the user what to do next. Links in that message
 * carry absolute file paths, and clicking one opens that file in the editor.
 */
package com.jetbrains.nodejs.boilerplate.nodeBoilerplate;

import com.intellij.lang.javascript.boilerplate.AbstractGithubTagDownloadedProjectGenerator;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.templates.github.GithubTagInfo;

import icons.JavaScriptLanguageIcons;

import java.io.File;

import javax.swing.Icon;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeBoilerplateGenerator extends AbstractGithubTagDownloadedProjectGenerator {

  /**
   * A sticky balloon stays on screen until the user dismisses it. The group name is built from
   * getName().
   */
  private final NotificationGroup myGroup =
    new NotificationGroup(getName() + " Project Generator", NotificationDisplayType.STICKY_BALLOON, true, null);

  @NotNull
  @Override
  protected String getDisplayName() {
    return "Node.js Boilerplate";
  }

  @NotNull
  @Override
  public String getGithubUserName() {
    return "sample-author";
  }

  @NotNull
  @Override
  public String getGithubRepositoryName() {
    return "node-boilerplate";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "<html>Template based on HTML5 Boilerplate, Express, Jade and Socket.IO " +
           "<br>&nbsp;<a href='https://github.com/sample-author/node-boilerplate'>https://github.com/sample-author/node-boilerplate</a></html>";
  }

  @Override
  public void generateProject(@NotNull Project project,
                              @NotNull VirtualFile baseDir,
                              @NotNull GithubTagInfo githubTagInfo,
                              @NotNull Module module) {
    super.generateProject(project, baseDir, githubTagInfo, module);
    String message = formatMessage(baseDir);
    if (message != null) {
      notify(project, message);
    }
  }

  @Nullable
  @Override
  public String getPrimaryZipArchiveUrlForDownload(@NotNull GithubTagInfo tag) {
    return null;
  }

  private void notify(@NotNull final Project project, @NotNull String message) {
    final Notification notification = myGroup.createNotification(getName(), message, NotificationType.INFORMATION, new NotificationListener() {
      // The href written by toHyperLinkIfExists is an absolute path, so the event description is
      // read back as a file. Only an existing regular file that the virtual file system can find
      // (with refresh) is opened, with the caret at offset 0.
      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull final HyperlinkEvent event) {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          File file = new File(event.getDescription());
          if (file.isFile()) {
            VirtualFile virtualFile = VfsUtil.findFileByIoFile(file, true);
            if (virtualFile != null) {
              OpenFileDescriptor fileDescriptor = new OpenFileDescriptor(project, virtualFile, 0);
              fileDescriptor.navigate(true);
            }
          }
        }
      }
    });
    notification.notify(project);
  }

  @Nullable
  private static String formatMessage(@NotNull VirtualFile baseDir) {
    // The script name depends on the OS: initproject.bat on Windows, initproject.sh elsewhere.
    String initScript = toHyperLinkIfExists(baseDir, SystemInfo.isWindows ? "initproject.bat" : "initproject.sh");
    String readme = toHyperLinkIfExists(baseDir, "README.md");

    StringBuilder msg = new StringBuilder("To finish project configuration please ");
    // If both files exist, the message reads "...please run <link> script manually.<br>See <link>
    // for details." If only the README exists, it reads "...please see <link>." If neither exists,
    // null is returned and generateProject shows no notification.
    if (initScript != null) {
      msg.append("run ").append(initScript).append(" script manually.");
      if (readme != null) {
        msg.append("<br>See ").append(readme).append(" for details.");
      }
    } else if (readme != null) {
      msg.append("see ").append(readme).append(".");
    } else {
      return null;
    }

    return msg.toString();
  }

  @Nullable
  private static String toHyperLinkIfExists(@NotNull VirtualFile baseDir, @NotNull String resourceName) {
    File file = new File(baseDir.getPath(), resourceName);
    // The file is checked on disk through java.io, and a directory with that name does not count.
    if (file.isFile()) {
      // The href holds the absolute path, which the notification listener turns back into a File;
      // the link text is just the file name.
      return "<a href='" + file.getAbsolutePath() + "'>" + resourceName + "</a>";
    }
    return null;
  }

  @Override
  public Icon getIcon() {
    return JavaScriptLanguageIcons.Nodejs.Nodejs;
  }
}
