/*
 * Holds the plugin's icons as static constants. Each one is loaded once, when the class
 * initializes, from a resource path through IconLoader relative to this class.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class NodeJSIcons {
  /**
   * Every path here starts with a slash, so it resolves from the classpath root rather than from
   * this class's package.
   */
  private static Icon load(String path) {
    return IconLoader.getIcon(path, NodeJSIcons.class);
  }

  public static final Icon Mocha = load("/com/jetbrains/nodejs/icons/mocha.png");
  public static final Icon Node_file_module = load("/com/jetbrains/nodejs/icons/node_file_module.png");
  public static final Icon Nodejs16x16 = load("/com/jetbrains/nodejs/icons/nodejs16x16.png");
  public static final Icon NodeJS_moduleType = load("/com/jetbrains/nodejs/icons/nodeJS_moduleType.png");
  public static final Icon Nodejs_remote_debug = load("/com/jetbrains/nodejs/icons/nodejs_remote_debug.png");
  public static final Icon Nodeunit = load("/com/jetbrains/nodejs/icons/nodeunit.png");
}
