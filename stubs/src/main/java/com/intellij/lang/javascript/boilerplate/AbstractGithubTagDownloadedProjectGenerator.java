// Stands in for the host IDE's API: a project generator that unpacks a tag of a GitHub repository into the new project.
// The wizard's part lists the repository's tags from the GitHub API at -Dgithub.api.url (else GITHUB_API_URL, else
// https://api.github.com) and takes the newest.
package com.intellij.lang.javascript.boilerplate;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.WebProjectTemplate;
import com.intellij.platform.templates.github.DownloadUtil;
import com.intellij.platform.templates.github.GithubTagInfo;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class AbstractGithubTagDownloadedProjectGenerator extends WebProjectTemplate<GithubTagInfo> {
  protected abstract String getDisplayName();

  public abstract String getGithubUserName();

  public abstract String getGithubRepositoryName();

  @Override
  public String getName() {
    return getDisplayName();
  }

  public String getPrimaryZipArchiveUrlForDownload(GithubTagInfo tag) {
    return null;
  }

  /** Downloads the tag's zip archive and unpacks it into the folder, without the archive's one top folder. */
  @Override
  public void generateProject(Project project, VirtualFile baseDir, GithubTagInfo tag, Module module) {
    String url = getPrimaryZipArchiveUrlForDownload(tag);
    try {
      File zip = File.createTempFile("github-tag", ".zip");
      try {
        DownloadUtil.downloadAtomically(null, url != null ? url : tag.getZipballUrl(), zip);
        unzip(zip, baseDir.toNioPath());
      }
      finally {
        zip.delete();
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException("Cannot download " + getGithubRepositoryName() + " " + tag.getName(), e);
    }
  }

  private static void unzip(File zip, Path target) throws IOException {
    try (ZipFile zipFile = new ZipFile(zip)) {
      List<? extends ZipEntry> entries = zipFile.stream().toList();
      String top = entries.isEmpty() ? "" : entries.get(0).getName().replaceFirst("/.*", "/");
      boolean strip = top.endsWith("/") && entries.stream().allMatch(e -> e.getName().startsWith(top));
      for (ZipEntry entry : entries) {
        String name = strip ? entry.getName().substring(top.length()) : entry.getName();
        Path path = target.resolve(name).normalize();
        if (name.isEmpty() || !path.startsWith(target)) {
          continue;
        }
        if (entry.isDirectory()) {
          Files.createDirectories(path);
        }
        else {
          Files.createDirectories(path.getParent());
          try (InputStream in = zipFile.getInputStream(entry)) {
            Files.copy(in, path);
          }
        }
      }
    }
  }

  @Override
  public GeneratorPeer<GithubTagInfo> createPeer() {
    // Unlike the host's peer, which lists the tags to choose from, this one shows an empty panel,
    // takes the first tag the API returns and asks the API again on each call of getSettings and
    // so of validate.
    return new GeneratorPeer<>() {
      @Override
      public JComponent getComponent() {
        return new JPanel();
      }

      @Override
      public void buildUI(SettingsStep settingsStep) {
      }

      @Override
      public GithubTagInfo getSettings() {
        List<GithubTagInfo> tags = loadTags();
        return tags.isEmpty() ? null : tags.get(0);
      }

      @Override
      public ValidationInfo validate() {
        return getSettings() == null ? new ValidationInfo("No tags of " + getGithubRepositoryName() + " are found", null) : null;
      }

      @Override
      public boolean isBackgroundJobRunning() {
        return false;
      }

      @Override
      public void addSettingsStateListener(com.intellij.platform.WebProjectGenerator.SettingsStateListener listener) {
      }
    };
  }

  private List<GithubTagInfo> loadTags() {
    String api = System.getProperty("github.api.url", System.getenv().getOrDefault("GITHUB_API_URL", "https://api.github.com"));
    String url = api + "/repos/" + getGithubUserName() + "/" + getGithubRepositoryName() + "/tags";
    List<GithubTagInfo> tags = new ArrayList<>();
    try (InputStream in = new URI(url).toURL().openStream()) {
      for (JsonElement tag : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray()) {
        tags.add(new GithubTagInfo(tag.getAsJsonObject().get("name").getAsString(), tag.getAsJsonObject().get("zipball_url").getAsString()));
      }
    }
    catch (Exception e) {
      System.err.println("Cannot list the tags at " + url + ": " + e);
    }
    return tags;
  }
}
