// Stands in for the host IDE's API: a file template; ${NAME} variables are replaced by the given properties.
package com.intellij.ide.fileTemplates;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileTemplate {
  /**
   * Only ${VAR} is replaced here; the platform renders Velocity, with $VAR and directives too.
   */
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)}");

  private final String myName;
  private final String myExtension;
  private final String myText;

  public FileTemplate(String name, String extension, String text) {
    myName = name;
    myExtension = extension;
    myText = text;
  }

  public String getName() {
    return myName;
  }

  public String getExtension() {
    return myExtension;
  }

  public String getText() {
    return myText;
  }

  /** The text with each ${VAR} replaced by its property; a variable with no property is left as is. */
  public String getText(Map<String, ?> properties) {
    Matcher matcher = VARIABLE.matcher(myText);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      Object value = properties.get(matcher.group(1));
      matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value.toString() : matcher.group()));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}
