// Stands in for the host IDE's API: leaves out of the XML the fields that still hold their default value.
package com.intellij.util.xmlb;

import java.lang.reflect.Field;
import java.util.Objects;

public class SkipDefaultValuesSerializationFilters {
  /** Whether the field of the bean differs from its value in a new bean of the class. */
  public boolean accepts(Field field, Object bean) throws ReflectiveOperationException {
    Object defaultBean = bean.getClass().getDeclaredConstructor().newInstance();
    return !Objects.equals(field.get(bean), field.get(defaultBean));
  }
}
