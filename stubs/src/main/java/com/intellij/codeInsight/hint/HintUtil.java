// Stands in for the host IDE's API: hint helpers.
package com.intellij.codeInsight.hint;

import com.intellij.ui.HintHint;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;

public final class HintUtil {
  private HintUtil() {
  }

  /** The text as an HTML page in the hint's font and colors. */
  public static String prepareHintText(String text, HintHint hintHint) {
    String css = UIUtil.getCssFontDeclaration(hintHint.getTextFont(), hintHint.getTextForeground(), hintHint.getLinkForeground(), hintHint.getUlImg());
    return SwingHelper.buildHtml(css, text);
  }
}
