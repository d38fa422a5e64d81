/*
 * Builds documentation for an installed package from its directory. The name and description come
 * from the package.json data. When asked, the first README-like file is rendered from Markdown to
 * HTML with commonmark. A README that can't be read is logged, and the next candidate is tried.
 */
package com.jetbrains.nodejs.packageJson;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The documentation of an installed package, from its folder: the name and description its package.json gives and,
 * for the full documentation, its README (markdown, rendered to HTML).
 */
public class NodeJsPackageDocUtil {
  private static final Logger LOG = Logger.getInstance(NodeJsPackageDocUtil.class);

  private NodeJsPackageDocUtil() {
  }

  /** Null when the folder holds no package.json. */
  @Nullable
  public static NodeJsPackageDocumentation createByPackageDir(@NotNull VirtualFile packageDir, boolean withReadme) {
    VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(packageDir);
    if (packageJson == null) {
      return null;
    }
    PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
    // An empty or missing name falls back to the directory's name, so node_modules/lodash gives
    // lodash.
    String name = StringUtil.isEmpty(data.getName()) ? packageDir.getName() : data.getName();
    // The README is read and rendered only when withReadme is true; otherwise null is passed.
    return new NodeJsPackageDocumentation(name, data.getDescription(), withReadme ? readReadmeHtml(packageDir) : null, packageDir);
  }

  @Nullable
  private static String readReadmeHtml(@NotNull VirtualFile packageDir) {
    for (VirtualFile child : packageDir.getChildren()) {
      // Any file whose name starts with readme in any case matches, such as README.md, Readme or
      // readme.txt. The first match in getChildren order wins, and a match is parsed as Markdown
      // whatever its extension.
      if (!child.isDirectory() && StringUtil.startsWithIgnoreCase(child.getName(), "readme")) {
        try {
          // The bytes are decoded as UTF-8 whatever the file's own encoding.
          String markdown = new String(child.contentsToByteArray(), StandardCharsets.UTF_8);
          // A new parser and renderer are built on each call, and the HTML is trimmed of
          // surrounding whitespace.
          return HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown)).trim();
        }
        catch (IOException e) {
          // A failed read is logged, and the loop goes on to the next candidate instead of
          // stopping.
          LOG.warn("Can't read " + child.getPath(), e);
        }
      }
    }
    // Null when no README-like file exists or none of them could be read.
    return null;
  }
}
