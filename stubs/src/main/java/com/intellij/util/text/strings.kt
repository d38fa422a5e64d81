// Stands in for the host IDE's API: string helpers.
package com.intellij.util.text

fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this.isNullOrEmpty() || (nullizeSpaces && this.isBlank())) null else this
