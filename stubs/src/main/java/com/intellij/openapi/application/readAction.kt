// Stands in for the host IDE's API: runs a computation under read access (always granted here).
package com.intellij.openapi.application

suspend fun <T> readAction(action: () -> T): T = action()
