// Stands in for the host IDE's API: the HTML file type.
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

public final class HtmlFileType extends LanguageFileType {
  public static final HtmlFileType INSTANCE = new HtmlFileType();

  private final Icon myIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

  private HtmlFileType() {
    super("HTML", "html", "htm");
  }

  public Icon getIcon() {
    return myIcon;
  }
}
