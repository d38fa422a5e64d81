/*
 * Resolves a debugger ValueType from a protocol type string and an optional class name. The class
 * names Date and Array take precedence over the protocol type.
 */
package org.jetbrains.v8.value

import org.jetbrains.debugger.values.ValueType
import java.util.EnumSet

internal val TYPES_WITH_ACCURATE_DISPLAY: EnumSet<ValueType> = EnumSet.of(ValueType.NUMBER, ValueType.BOOLEAN, ValueType.NULL, ValueType.UNDEFINED)
private const val CLASSNAME_ARRAY = "Array"
private const val CLASSNAME_DATE = "Date"
/**
 * Built on first use, so the mapping costs nothing until a type is looked up.
 */
private val PROTOCOL_TYPE_TO_ENUM by lazy { createProtocolTypeToEnum() }

internal fun calculateType(typeString: String, className: String?, tolerateNullType: Boolean): ValueType {
  var type = fromJsonTypeAndClassName(typeString, className)
  // An unrecognised type falls back to OBJECT only when tolerateNullType is set; otherwise the
  // value is rejected with an exception.
  if (type == null) {
    if (tolerateNullType) {
      type = ValueType.OBJECT
    }
    else {
      throw IllegalStateException("Bad value object")
    }
  }
  return type
}

fun fromJsonTypeAndClassName(protocolType: String?, className: String?): ValueType? {
  if (protocolType == null) {
    return null
  }

  // a few class names override the protocol type
  if (className != null) {
    if (className == CLASSNAME_DATE) {
      return ValueType.OBJECT
    }
    else if (className == CLASSNAME_ARRAY) {
      return ValueType.ARRAY
    }
  }
  return PROTOCOL_TYPE_TO_ENUM.get(protocolType)
}
