// Stands in for the host IDE's API: reads XML files with JDOM.
package com.intellij.openapi.util;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.File;
import java.io.IOException;

public final class JDOMUtil {
  private JDOMUtil() {
  }

  public static Element load(File file) throws JDOMException, IOException {
    return new SAXBuilder().build(file).getRootElement();
  }
}
