// Stands in for the host IDE's API: writes a settings bean into an element and reads it back (beans that write themselves).
package com.intellij.configurationStore;

import com.intellij.openapi.util.JDOMExternalizable;
import org.jdom.Element;

public final class XmlSerializer {
  private XmlSerializer() {
  }

  /**
   * Every bean must implement JDOMExternalizable here, unlike the host's serializer, which maps
   * bean properties.
   */
  public static <T> T deserialize(Element element, Class<T> beanClass) {
    try {
      T bean = beanClass.getDeclaredConstructor().newInstance();
      ((JDOMExternalizable)bean).readExternal(element);
      return bean;
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public static void serializeObjectInto(Object bean, Element element) {
    ((JDOMExternalizable)bean).writeExternal(element);
  }
}
