// Stands in for the host IDE's API: what a file chooser may choose.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * The jar and multiple-choice flags, setHideIgnored and withShowHiddenFiles are ignored here,
 * though they shape what the IDE's chooser offers.
 */
public class FileChooserDescriptor {
  private final boolean myChooseFiles;
  private final boolean myChooseFolders;
  private String myTitle;

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                               boolean chooseJarContents, boolean chooseMultiple) {
    myChooseFiles = chooseFiles;
    myChooseFolders = chooseFolders;
  }


  public FileChooserDescriptor withTitle(String title) {
    myTitle = title;
    return this;
  }

  public String getTitle() {
    return myTitle;
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  private String myDescription;

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  public boolean isChooseFolders() {
    return myChooseFolders;
  }

  public boolean isFileSelectable(VirtualFile file) {
    return file.isDirectory() ? myChooseFolders : myChooseFiles;
  }



  public void setHideIgnored(boolean hideIgnored) {
  }

  public FileChooserDescriptor withShowHiddenFiles(boolean showHiddenFiles) {
    return this;
  }
}
