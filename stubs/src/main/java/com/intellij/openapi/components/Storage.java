// Stands in for the host IDE's API: one storage file of a persistent component.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {
  String value() default "";

  String id() default "";

  String file() default "";
}
