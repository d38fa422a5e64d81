// Stands in for the host IDE's API: writes a bean's public @Attribute fields to a JDOM element and reads them back.
package com.intellij.util.xmlb;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import org.jdom.Element;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public final class XmlSerializer {
  private XmlSerializer() {
  }

  public static Element serialize(Object bean, SkipDefaultValuesSerializationFilters filter) {
    Element element = newElement(bean);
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
        // Only int and String fields are converted; a field of any other type makes the set throw
        // IllegalArgumentException here, while the IDE's serializer converts booleans, enums and
        // other value types.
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

  private static Element newElement(Object bean) {
    Tag tag = bean.getClass().getAnnotation(Tag.class);
    return new Element(tag != null && !tag.value().isEmpty() ? tag.value() : bean.getClass().getSimpleName());
  }

  private static String attributeName(Field field, Attribute attribute) {
    return attribute.value().isEmpty() ? field.getName() : attribute.value();
  }

  /** Writes a bean's fields (all but static and transient ones): values as options, beans and lists of beans as child elements. */
  public static Element serialize(Object bean) {
    Element element = newElement(bean);
    try {
      for (Field field : fields(bean.getClass())) {
        Object value = field.get(bean);
        if (value == null) {
          continue;
        }
        Element option = new Element("option").setAttribute("name", field.getName());
        if (isValue(value.getClass())) {
          option.setAttribute("value", value instanceof Enum<?> e ? e.name() : String.valueOf(value));
        }
        else if (value instanceof List<?> list) {
          Element listElement = new Element("list");
          for (Object item : list) {
            // Value items are written as item elements in this stub, unlike the IDE's serializer,
            // which writes them as option elements with a value attribute.
            listElement.addContent(isValue(item.getClass()) ? new Element("item").setAttribute("value", String.valueOf(item)) : serialize(item));
          }
          option.addContent(listElement);
        }
        else {
          option.addContent(serialize(value));
        }
        element.addContent(option);
      }
    }
    catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return element;
  }

  /** Reads a bean of the class from what serialize wrote; fields without an option keep their initial values. */
  public static <T> T deserialize(Element element, Class<T> beanClass) {
    try {
      Constructor<T> constructor = beanClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      T bean = constructor.newInstance();
      for (Field field : fields(beanClass)) {
        for (Object child : element.getChildren("option")) {
          Element option = (Element)child;
          if (!field.getName().equals(option.getAttributeValue("name"))) {
            continue;
          }
          if (option.getAttributeValue("value") != null) {
            field.set(bean, toValue(field.getType(), option.getAttributeValue("value")));
          }
          else if (List.class.isAssignableFrom(field.getType())) {
            Class<?> itemClass = (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            Element listElement = option.getChild("list");
            for (Object item : listElement == null ? List.of() : listElement.getChildren()) {
              Element itemElement = (Element)item;
              list.add(isValue(itemClass) ? toValue(itemClass, itemElement.getAttributeValue("value")) : deserialize(itemElement, itemClass));
            }
            field.set(bean, list);
          }
          else if (!option.getChildren().isEmpty()) {
            field.set(bean, deserialize((Element)option.getChildren().get(0), field.getType()));
          }
        }
      }
      return bean;
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot read " + beanClass.getName(), e);
    }
  }

  private static List<Field> fields(Class<?> beanClass) {
    List<Field> result = new ArrayList<>();
    for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        // Private and protected fields are taken too, and getter and setter properties are not,
        // unlike the IDE's serializer, which takes public fields and bean properties.
        if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers()) && !field.isSynthetic()) {
          field.setAccessible(true);
          result.add(field);
        }
      }
    }
    return result;
  }

  private static boolean isValue(Class<?> type) {
    return type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object toValue(Class<?> type, String text) {
    if (type == String.class) {
      return text;
    }
    if (type.isEnum()) {
      return Enum.valueOf((Class<? extends Enum>)type, text);
    }
    if (type == int.class || type == Integer.class) {
      return Integer.parseInt(text);
    }
    if (type == long.class || type == Long.class) {
      return Long.parseLong(text);
    }
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.parseBoolean(text);
    }
    if (type == double.class || type == Double.class) {
      return Double.parseDouble(text);
    }
    // Float, short, char and other types throw here, though the IDE's serializer reads them.
    throw new IllegalArgumentException("Cannot read a " + type.getName());
  }
}
