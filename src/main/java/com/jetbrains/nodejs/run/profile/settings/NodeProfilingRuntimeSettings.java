package com.jetbrains.nodejs.run.profile.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The CPU profiling of one run: the node options that make node write its V8 log into a folder of its own, and the
 * folder where the logs are kept after the run.
 */
public class NodeProfilingRuntimeSettings {
  private final File myLogDirectory;
  private final File myLogFolder;

  public NodeProfilingRuntimeSettings(@NotNull File logDirectory, @NotNull File logFolder) {
    myLogDirectory = logDirectory;
    myLogFolder = logFolder;
  }

  @NotNull
  public String getNodeParameters() {
    // Quoted so that a folder path with spaces stays a single option.
    return "--prof \"--logfile=" + new File(myLogDirectory, "v8.log").getPath() + "\"";
  }

  /** The logs that node wrote in this run, one for each isolate. */
  @NotNull
  public List<File> getLogFiles() {
    List<File> result = new ArrayList<File>();
    // listFiles gives null when the folder is missing or unreadable; the result is then empty.
    File[] files = myLogDirectory.listFiles();
    if (files != null) {
      for (File file : files) {
        // Every .log file counts, because node may write one log per isolate under different
        // names.
        if (file.isFile() && file.getName().endsWith(".log")) {
          result.add(file);
        }
      }
    }
    return result;
  }

  @NotNull
  public File getLogFolder() {
    return myLogFolder;
  }
}
