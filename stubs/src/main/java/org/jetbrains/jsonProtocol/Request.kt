// Stands in for the host IDE's API: a protocol request, its method name and its message text.
package org.jetbrains.jsonProtocol

interface Request<RESULT> {
  val methodName: String

  fun toJson(id: Int): String
}
