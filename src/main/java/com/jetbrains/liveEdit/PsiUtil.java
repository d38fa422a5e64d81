package com.jetbrains.liveEdit;

import com.intellij.psi.xml.XmlTag;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class PsiUtil {
  /** The tags that stand in a page's head: a change to them takes a reload of the page. */
  private static final Set<String> HEAD_ROLE_TAGS = Set.of("head", "title", "meta", "link", "style", "script", "base");

  private PsiUtil() {
  }

  static boolean isTagHeadRole(@NotNull XmlTag tag) {
    // Lowercased before lookup, so "TITLE" and "Title" match as well.
    return HEAD_ROLE_TAGS.contains(tag.getName().toLowerCase());
  }
}
