/*
 * Renders npm package documentation as HTML in two forms: a compact quick-info table and a full
 * page. The table shows the package name in bold, an optional version cell and an optional
 * description row. The full page is the package README, or the quick-info table when there is no
 * README, wrapped in CSS built from the default hint font and colors. The version cell shows
 * either the installed version, read from package.json in the package directory, or the "latest"
 * dist-tag from the registry cache. When no tags are cached, the code starts an asynchronous load
 * and renders "loading..." for now.
 */
package com.jetbrains.nodejs.packageJson;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiModificationTrackerImpl;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.Gray;
import com.intellij.ui.HintHint;
import com.intellij.ui.JBColor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.nodejs.packages.NpmRegistryService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All four values are set once in the constructor. Each nullable one may be absent: a null
 * description drops the description row, a null README falls back to quick info, and a null
 * directory leaves no installed version to show.
 */
public class NodeJsPackageDocumentation {
  @NotNull private final String myPackageName;
  @Nullable private final String myDescription;
  @Nullable private final String myReadmeHtml;
  @Nullable private final VirtualFile myPackageDir;

  public NodeJsPackageDocumentation(@NotNull String packageName,
                                    @Nullable String description,
                                    @Nullable String readmeHtml,
                                    @Nullable VirtualFile packageDir) {
    myPackageName = packageName;
    myDescription = description;
    myReadmeHtml = readmeHtml;
    myPackageDir = packageDir;
  }

  @NotNull
  public String getQuickInfoHtml() {
    // Uses the stored description and asks for the latest-version cell, never the installed one.
    return getQuickInfoHtml(myDescription, false, true);
  }

  @NotNull
  private String getQuickInfoHtml(@Nullable String description, boolean showInstalledVersion, boolean showLatestVersion) {
    // This branch never touches the registry. With no package.json or no version in it, html
    // receives null and omits the version cell entirely.
    if (showInstalledVersion) {
      SemVer version = getInstalledVersion();
      return html(myPackageName, true, version, false, null, description);
    }
    else {
      List<Pair<String, SemVer>> tags = NpmRegistryService.getInstance().getCachedPackageDistTags(myPackageName);
      if (tags != null) {
        // showLatestVersion is passed through unchanged here, so a caller passing false gets no
        // version cell even when tags are cached.
        return html(myPackageName, false, null, showLatestVersion, getLatest(tags), description);
      }
      else {
        // once the tags are loaded, bump the PSI modification counter so that the docs get re-rendered
        NpmRegistryService.getInstance().asyncUpdateAndGetPackageDistTags(myPackageName)
          .processed(distTags -> {
            // The counter bumps run later on the application's event thread, not inside the
            // completion callback. Only open projects whose tracker is the implementation class
            // get their counter increased.
            ApplicationManager.getApplication().invokeLater(() -> {
              final ProjectManager projectManager = ProjectManager.getInstance();
              final Project[] projects = projectManager.getOpenProjects();
              for (Project project : projects) {
                PsiModificationTrackerImpl modificationTracker =
                  ObjectUtils.tryCast(PsiModificationTracker.SERVICE.getInstance(project), PsiModificationTrackerImpl.class);
                if (modificationTracker != null) {
                  modificationTracker.incCounter();
                }
              }
            });
          });
        // Returns at once, without waiting for the load. showLatestVersion is forced to true with
        // a null latest version, so the cell reads "Latest version: loading..." whatever the
        // caller asked for.
        return html(myPackageName, false, null, true, null, description);
      }
    }
  }

  @Nullable
  private SemVer getInstalledVersion() {
    // Without a package directory there is no package.json to read, so the installed version is
    // null.
    VirtualFile packageJsonFile = myPackageDir != null
                                  ? PackageJsonUtil.findChildPackageJsonFile(myPackageDir)
                                  : null;
    if (packageJsonFile != null) {
      PackageJsonData packageJsonData = PackageJsonData.getOrCreate(packageJsonFile);
      return packageJsonData.getVersion();
    }

    return null;
  }

  /**
   * Returns the version of the first tag named exactly "latest" (the comparison is
   * case-sensitive), or null when there is none. For example, [("next", 2.0.0-beta), ("latest",
   * 1.4.2)] yields 1.4.2.
   */
  @Nullable
  private static SemVer getLatest(@NotNull List<Pair<String, SemVer>> tags) {
    for (Pair<String, SemVer> tag : tags) {
      if (tag.getFirst().equals("latest")) {
        return tag.getSecond();
      }
    }
    return null;
  }

  @NotNull
  private static String html(@NotNull String name,
                             boolean showInstalledVersion,
                             @Nullable SemVer installedVersion,
                             boolean showLatestVersion,
                             @Nullable SemVer latestVersion,
                             @Nullable String description) {
    // The installed flag wins when both flags are set. The latest branch produces "Latest version:
    // loading..." for a null version, "Latest version: n/a" for a blank raw string, and otherwise
    // the raw text, such as "Latest version: 1.4.2".
    String version = null;
    if (showInstalledVersion) {
      version = installedVersion != null ? ("Installed version: " + installedVersion.getRawVersion()) : null;
    }
    else if (showLatestVersion) {
      if (latestVersion == null) {
        version = "loading...";
      }
      else {
        version = latestVersion.getRawVersion();
        if (StringUtil.isEmptyOrSpaces(version)) {
          version = "n/a";
        }
      }
      version = "Latest version: " + version;
    }
    // The gray is 96 in light themes and 160 in dark ones; it is turned into hex for the inline
    // style.
    Color versionFilledCellColor = new JBColor(Gray.get(96), Gray.get(160));
    // A 20px spacer cell separates the name from the right-aligned version. The name, version and
    // description are all passed through escapeXml, so characters such as < or & do not break the
    // markup.
    String versionCell = version != null
                         ? "  <td style='width:20px'></td>" +
                           "  <td style='text-align:right'>" +
                           "    <div style='color:#" + ColorUtil.toHex(versionFilledCellColor) + ";'>" +
                           StringEscapeUtils.escapeXml(version) + "    </div>" +
                           "  </td>"
                         : "";
    // colspan 3 spans the name, spacer and version cells, so the description sits below the whole
    // first row.
    String descriptionRow = !StringUtil.isEmptyOrSpaces(description)
                            ? " <tr>" +
                              "  <td colspan='3' style='white-space:nowrap'>" + StringEscapeUtils.escapeXml(description) + "</td>" +
                              " </tr>"
                            : "";
    String html = "<table cellspacing='0' cellpadding='0' style='border: none;'>" +
                  " <tr>" +
                  "  <td style='text-align:left'><b>" + StringEscapeUtils.escapeXml(name) + "</b></td>" +
                  versionCell +
                  " </tr>" +
                  descriptionRow +
                  "</table>";
    return html;
  }

  @NotNull
  private String getBodyHtml() {
    // If the README opens with <h1>name</h1>, compared case-insensitively, that heading is swapped
    // for the quick-info table with the installed version and no description. For example,
    // "<h1>lodash</h1><p>x</p>" becomes the table followed by "<p>x</p>". Any other README is
    // returned as is.
    if (myReadmeHtml != null) {
      final String packageNameH1 = "<h1>" + myPackageName + "</h1>";
      if (StringUtil.startsWithIgnoreCase(myReadmeHtml, packageNameH1)) {
        return getQuickInfoHtml(null, true, false) + myReadmeHtml.substring(packageNameH1.length());
      }
      return myReadmeHtml;
    }
    return getQuickInfoHtml();
  }

  @NotNull
  public String getFullDocHtml() {
    String bodyHtml = getBodyHtml();
    // A HintHint with no component and origin (0,0) supplies the default text font, text color,
    // link color and list image used to build the CSS.
    HintHint hintHint = new HintHint((Component)null, new Point(0, 0));
    String css = UIUtil.getCssFontDeclaration(hintHint.getTextFont(), hintHint.getTextForeground(), hintHint.getLinkForeground(),
                                              hintHint.getUlImg());
    return SwingHelper.buildHtml(css, bodyHtml);
  }
}
