package com.jetbrains.nodejs.run.profile.settings;

import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.text.SemVer;
import com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManager;
import com.jetbrains.nodejs.remote.NodeJSRemoteSdkAdditionalData;

import java.io.File;
import java.io.IOException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The profiling options of a Node.js run configuration: CPU profiling into V8 logs that are kept in a log folder, and
 * heap snapshots taken while the application runs, through the v8-profiler package and an inner port.
 */
public class NodeProfilingSettings {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.nodejs.run.profile.settings.NodeProfilingSettings");
  /**
   * The true argument also logs each notification, besides showing it as a balloon.
   */
  public static final NotificationGroup CPU_NOTIFICATION_GROUP =
    new NotificationGroup("Node.js CPU Profiling", NotificationDisplayType.BALLOON, true, null);
  public static final NotificationGroup HEAP_NOTIFICATION_GROUP =
    new NotificationGroup("Node.js Heap Snapshots", NotificationDisplayType.BALLOON, true, null);
  /**
   * Used when the stored settings hold no port.
   */
  private static final int DEFAULT_INNER_PORT = 5860;

  private boolean myProfile;
  /**
   * Empty means the working directory itself: new File(directory, "") is the directory.
   */
  private String myLogFolder = "";
  private boolean myAllowRuntimeHeapSnapshot;
  private String myV8ProfilerPackage = "";
  private int myInnerPort = DEFAULT_INNER_PORT;

  public boolean isProfile() {
    return myProfile;
  }

  public boolean isAllowRuntimeHeapSnapshot() {
    return myAllowRuntimeHeapSnapshot;
  }

  @NotNull
  public String getV8ProfilerPackage() {
    return myV8ProfilerPackage;
  }

  public int getInnerPort() {
    return myInnerPort;
  }

  /**
   * A fresh folder for node's V8 log of one run; the logs are kept in the log folder, relative to the working
   * directory (the project folder when there is none), or in the working directory when no log folder is set.
   */
  @Nullable
  public NodeProfilingRuntimeSettings getNodeParameters(@NotNull Project project, @Nullable String workingDirectory) {
    try {
      // Each run gets a new temporary folder, so the logs of different runs never mix; when it
      // cannot be created, the failure is logged and null is returned.
      return new NodeProfilingRuntimeSettings(FileUtil.createTempDirectory("v8-profiling", null, false), getLogFolder(project, workingDirectory));
    }
    catch (IOException e) {
      LOG.info(e);
      return null;
    }
  }

  @NotNull
  private File getLogFolder(@NotNull Project project, @Nullable String workingDirectory) {
    // A blank working directory falls back to the project folder.
    String directory = StringUtil.isEmptyOrSpaces(workingDirectory) ? project.getBasePath() : workingDirectory;
    File logFolder = new File(myLogFolder.trim());
    // An absolute folder is used as is; a relative "logs" with working directory "/work" gives
    // "/work/logs".
    return logFolder.isAbsolute() ? logFolder : new File(directory, logFolder.getPath());
  }

  /**
   * CPU profiling on a remote interpreter: node writes its V8 log into the remote working directory; the logs are kept in the
   * local log folder.
   */
  @NotNull
  public NodeProfilingRuntimeSettings createRemoteNodeParameters(@NotNull Project project,
                                                                 @NotNull String remoteWorkingDirectory,
                                                                 @NotNull NodeJSRemoteInterpreterManager manager,
                                                                 @NotNull NodeJSRemoteSdkAdditionalData data) {
    // With no local working directory, a relative log folder resolves against the project folder.
    return new NodeProfilingRuntimeSettings(new File(remoteWorkingDirectory), getLogFolder(project, null));
  }

  /**
   * What a user is told of the node interpreter that reads a V8 log, or null: the tick package reads the logs of node 7
   * and older, newer node writes its log in a format that only node's own tick processor (--prof-process) reads.
   */
  @Nullable
  public static String checkNodeVersion(@NotNull SemVer version) {
    // Node 8.0.0 and newer get the message; older versions get null.
    if (version.isGreaterOrEqualThan(8, 0, 0)) {
      return "Node.js " + version.getParsedVersion() + " writes V8 logs that the tick package cannot read: they are read by node's own tick processor";
    }
    return null;
  }

  public void readExternal(@NotNull Element element) {
    // A missing attribute reads as false.
    myProfile = Boolean.parseBoolean(element.getAttributeValue("profiling"));
    myLogFolder = StringUtil.notNullize(element.getAttributeValue("profiling-log-folder"));
    myAllowRuntimeHeapSnapshot = Boolean.parseBoolean(element.getAttributeValue("heap-snapshots"));
    myV8ProfilerPackage = StringUtil.notNullize(element.getAttributeValue("v8-profiler-package"));
    String port = element.getAttributeValue("heap-snapshots-port");
    // A missing port falls back to the default; a non-numeric one throws NumberFormatException.
    myInnerPort = port == null ? DEFAULT_INNER_PORT : Integer.parseInt(port);
  }

  /**
   * All five fields are written, so readExternal of this output restores each of them.
   */
  public void writeExternal(@NotNull Element element) {
    element.setAttribute("profiling", String.valueOf(myProfile));
    element.setAttribute("profiling-log-folder", myLogFolder);
    element.setAttribute("heap-snapshots", String.valueOf(myAllowRuntimeHeapSnapshot));
    element.setAttribute("v8-profiler-package", myV8ProfilerPackage);
    element.setAttribute("heap-snapshots-port", String.valueOf(myInnerPort));
  }
}
