// Stands in for the host IDE's API: where a persistent component's state is stored.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface State {
  String name();

  Storage[] storages() default {};
}
