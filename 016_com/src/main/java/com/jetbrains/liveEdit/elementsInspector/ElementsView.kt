package com.jetbrains.liveEdit.elementsInspector

internal const val TEXT_CONTENT_ID = "wi.textView"
internal const val STRUCTURE_CONTENT_ID = "wi.structureView"

internal fun appendAttributeValue(value: String?, builder: StringBuilder) {
  // Null or empty values produce a bare attribute name with no '=""'.
  if (value.isNullOrEmpty()) {
    return
  }

  builder.append('=').append('"')
  convertLineSeparators(value, builder)
  builder.append('"')
}

/**
 * Normalizes separators to '\n': "a\r\nb" and "a\rb" both become "a\nb".
 */
internal fun convertLineSeparators(value: String, builder: StringBuilder) {
  // Any non-'\r' start value works here; it only has to not make the first '\n' look like part of
  // a pair.
  var prevChar = ' '
  for (c in value) {
    if (c == '\r') {
      builder.append('\n')
    }
    // the '\n' of a "\r\n" pair is dropped
    else if (c != '\n' || prevChar != '\r') {
      builder.append(c)
    }
    prevChar = c
  }
}
