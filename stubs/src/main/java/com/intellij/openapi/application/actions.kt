// Stands in for the host IDE's API: runs a block under the read lock (there is no lock here).
package com.intellij.openapi.application

inline fun <T> runReadAction(block: () -> T): T = block()
