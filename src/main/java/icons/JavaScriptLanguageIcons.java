package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Icons of the JavaScript language support that the project generators show.
 */
public final class JavaScriptLanguageIcons {
  private JavaScriptLanguageIcons() {
  }

  public static final class Nodejs {
    /**
     * Same image path as NodeJSIcons.Nodejs_16, loaded through this class.
     */
    public static final Icon Nodejs = IconLoader.getIcon("/com/jetbrains/nodejs/icons/nodejs_16.png", JavaScriptLanguageIcons.class);

    private Nodejs() {
    }
  }
}
