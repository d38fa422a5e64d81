// Stands in for the host IDE's API: saving values of test run configurations (as attributes of their element) and checking paths.
package com.intellij.javascript.testing;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.openapi.util.text.StringUtil;
import org.jdom.Element;

import java.io.File;

public final class JsTestConfigurationUtil {
  private JsTestConfigurationUtil() {
  }

  public static void writeValue(Element element, String name, String value) {
    element.setAttribute(name, StringUtil.notNullize(value));
  }

  public static String readValue(Element element, String name) {
    return element.getAttributeValue(name);
  }

  /** The path is given and names an existing directory (or file). */
  public static void validatePath(boolean directory, String name, String path) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(path)) {
      throw new RuntimeConfigurationError("Unspecified " + name);
    }
    File file = new File(path);
    if (directory ? !file.isDirectory() : !file.isFile()) {
      throw new RuntimeConfigurationError("No such " + name + ": " + path);
    }
  }
}
