// Stands in for the host IDE's API: an object that writes itself into an element and reads itself back.
package com.intellij.openapi.util;

import org.jdom.Element;

public interface JDOMExternalizable {
  void readExternal(Element element);

  void writeExternal(Element element);
}
