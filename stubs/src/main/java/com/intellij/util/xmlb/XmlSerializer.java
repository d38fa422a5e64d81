// Stands in for the host IDE's API: writes a bean's public @Attribute fields to a JDOM element and reads them back.
package com.intellij.util.xmlb;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import org.jdom.Element;

import java.lang.reflect.Field;

public final class XmlSerializer {
  private XmlSerializer() {
  }

  public static Element serialize(Object bean, SkipDefaultValuesSerializationFilters filter) {
    Tag tag = bean.getClass().getAnnotation(Tag.class);
    Element element = new Element(tag != null && !tag.value().isEmpty() ? tag.value() : bean.getClass().getSimpleName());
    try {
      for (Field field : bean.getClass().getFields()) {
        Attribute attribute = field.getAnnotation(Attribute.class);
        Object value = field.get(bean);
        if (attribute != null && value != null && filter.accepts(field, bean)) {
          element.setAttribute(attributeName(field, attribute), String.valueOf(value));
        }
      }
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    return element;
  }

  public static void deserializeInto(Object bean, Element element) {
    try {
      for (Field field : bean.getClass().getFields()) {
        Attribute attribute = field.getAnnotation(Attribute.class);
        String value = attribute == null ? null : element.getAttributeValue(attributeName(field, attribute));
        if (value == null) {
          continue;
        }
        if (field.getType() == int.class) {
          field.setInt(bean, Integer.parseInt(value));
        }
        else {
          field.set(bean, value);
        }
      }
    }
    catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String attributeName(Field field, Attribute attribute) {
    return attribute.value().isEmpty() ? field.getName() : attribute.value();
  }
}
