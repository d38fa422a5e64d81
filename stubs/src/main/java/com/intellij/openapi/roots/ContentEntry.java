// Stands in for the host IDE's API: a content root of a module with its excluded folders.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class ContentEntry {
  private final VirtualFile myFile;
  private final List<String> myExcludeFolderUrls = new ArrayList<>();

  public ContentEntry(VirtualFile file) {
    myFile = file;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public String getUrl() {
    return myFile.getUrl();
  }

  public void addExcludeFolder(String url) {
    myExcludeFolderUrls.add(url);
  }

  public List<String> getExcludeFolderUrls() {
    return myExcludeFolderUrls;
  }
}
