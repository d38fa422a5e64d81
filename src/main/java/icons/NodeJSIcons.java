/*
 * Holds icon constants for Node.js UI elements, each loaded once when its class initializes. The
 * loading goes through IconLoader, using a classpath resource path resolved relative to
 * NodeJSIcons. The nested FileTypes class groups the module file-type icons, which load only when
 * that class is first used.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class NodeJSIcons {

  /**
   * The leading slash makes each path absolute within the class loader of NodeJSIcons.
   */
  private static Icon load(String path) {
    return IconLoader.getIcon(path, NodeJSIcons.class);
  }

  public static final Icon Mocha = load("/com/jetbrains/nodejs/icons/mocha.png");
  public static final Icon Node_file_module = load("/com/jetbrains/nodejs/icons/node_file_module.png");
  public static final Icon Nodejs_16 = load("/com/jetbrains/nodejs/icons/nodejs_16.png");
  public static final Icon Nodejs_24 = load("/com/jetbrains/nodejs/icons/nodejs_24.png");
  public static final Icon Nodejs_32 = load("/com/jetbrains/nodejs/icons/nodejs_32.png");
  public static final Icon Nodejs_remote_debug = load("/com/jetbrains/nodejs/icons/nodejs_remote_debug.png");
  public static final Icon Nodeunit = load("/com/jetbrains/nodejs/icons/nodeunit.png");
  public static final Icon Node_module = load("/com/jetbrains/nodejs/icons/node_module.png");
  public static final Icon OpenV8ProfilingLog = load("/com/jetbrains/nodejs/icons/openV8ProfilingLog.png");

  /**
   * Its constants load only when FileTypes is first used, not when the outer class initializes.
   */
  public static final class FileTypes {
    public static final Icon JavaScriptNodeModule = load("/com/jetbrains/nodejs/icons/javaScriptNodeModule.png");
    public static final Icon TypeScriptNodeModule = load("/com/jetbrains/nodejs/icons/typeScriptNodeModule.png");
  }
}
