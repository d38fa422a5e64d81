/*
 * Builds the Node.js command line options that load the bundled tsx loader. getLoaderOptions joins
 * the chosen flag and the loader URL with one space, giving for example "--import
 * file:/…/loader.cjs". The flag depends on the interpreter's version, and the URL form on whether
 * the interpreter runs under WSL. A bundled loader that cannot be located surfaces as an
 * ExecutionException.
 */
package com.jetbrains.nodejs.run

import com.intellij.execution.ExecutionException
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.io.URLUtil
import com.intellij.util.text.SemVer
import com.jetbrains.nodejs.NodeJSBundle
import com.jetbrains.nodejs.util.NodeJsCodeLocator
import java.io.File
import java.io.IOException

object TypeScriptFileLoader {
  @JvmField
  val NODE_MINIMUM_VERSION: SemVer = SemVer("", 18, 0, 0)

  @JvmStatic
  fun getLoaderOptions(interpreter: NodeJsInterpreter?): String =
    sequenceOf(
      getCliImportOption(interpreter),
      getLoaderPath(interpreter)
    ).joinToString(" ")

  private const val IMPORT = "--import"
  private const val LOADER = "--loader"

  // "--import" is supported on the 18.x line starting with 18.19 and on all versions starting with 20.6
  private fun getCliImportOption(interpreter: NodeJsInterpreter?) = when (val version = interpreter?.getVersionSync()) {
    // With no interpreter, or no version reported, the older --loader flag is the fallback.
    null -> LOADER
    else -> {
      when {
        // Example: 18.19.0 shares the major and passes, so it gets --import. 18.18.2 fails here,
        // and so does 19.9.0, which has another major. Both then reach the next check, fall below
        // 20.6.0 and get --loader.
        version.major == IMPORT_SUPPORTED_LEGACY_VERSION.major && version >= IMPORT_SUPPORTED_LEGACY_VERSION -> IMPORT
        // 20.6.0 and every later version, any major, get --import.
        version >= IMPORT_SUPPORTED_VERSION -> IMPORT
        else -> LOADER
      }
    }
  }

  private fun getLoaderPath(interpreter: NodeJsInterpreter?): String {
    val file = getLoaderFile()

    if (interpreter is WslNodeInterpreter) {
      // Translates the host path of the loader to its path inside the WSL distribution. It is then
      // percent encoded into a file URL. If the translation gives null, the host URI below is
      // used.
      val wslPath = interpreter.distribution.getWslPath(file.absoluteFile.toPath())
      if (wslPath != null) {
        @Suppress("HardCodedStringLiteral") val escapedPath = URLUtil.encodePath(wslPath)
        return VirtualFileManager.constructUrl(URLUtil.FILE_PROTOCOL, escapedPath)
      }
    }

    // Absolute file URI of the loader on the host.
    return file.toURI().toString()
  }

  private fun getLoaderFile(): File =
    try {
      // The path is resolved relative to the bundled JS directory. An IOException is rethrown as
      // an ExecutionException with a localized message.
      NodeJsCodeLocator.getFileRelativeToJsDir("ts-file-loader/node_modules/tsx/dist/loader.cjs").toFile()
    } catch (e: IOException) {
      throw ExecutionException(NodeJSBundle.message("rc.nodejs.error.bundled.loader.not.found.text"), e)
    }

  private val IMPORT_SUPPORTED_LEGACY_VERSION = SemVer("", 18, 19, 0)
  private val IMPORT_SUPPORTED_VERSION = SemVer("", 20, 6, 0)

}
