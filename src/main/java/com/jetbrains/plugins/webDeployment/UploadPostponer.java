package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

/** Lets an upload on explicit save wait until the changes that a save sets off (e.g. by a file watcher) are done. */
public interface UploadPostponer {
  ExtensionPointName<UploadPostponer> EP_NAME = ExtensionPointName.create("com.jetbrains.plugins.webDeployment.uploadPostponer");

  String getPresentableName();

  /**
   * Returns once the changes set off by the save are done; the upload does not start before this
   * call returns.
   */
  void waitForRelatedChanges(ProgressIndicator indicator, Project project);
}
