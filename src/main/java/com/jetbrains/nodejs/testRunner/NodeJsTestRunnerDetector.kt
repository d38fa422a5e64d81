/*
 * Decides whether a file, or any content file under a directory, is a test for node's test runner
 * by searching its text for the quoted module name. The directory checks walk the project's
 * content index, skip folders and non-JavaScript file types, and apply an extra filter. The walk
 * stops at the first file whose text matches.
 */
package com.jetbrains.nodejs.testRunner

import com.intellij.javascript.testFramework.nodejs.testRunner.NodeJsTestFileStructure
import com.intellij.lang.javascript.TypeScriptFileType
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException

/** Finds the tests of node's test runner: JavaScript and TypeScript files that load node's test module ('node:test'). */
class NodeJsTestRunnerDetector private constructor() {

  fun findTestsStructure(file: JSFile): NodeJsTestFileStructure? =
    if (loadsTestModule(file.virtualFile)) NodeJsTestFileStructure(file) else null

  fun hasTestsInFile(file: JSFile): Boolean = findTestsStructure(file) != null

  fun hasTestsUnderDirectory(project: Project, dir: VirtualFile): Boolean = hasTestFileUnder(project, dir) { true }

  fun hasTsTestsUnderDirectory(project: Project, dir: VirtualFile): Boolean =
    hasTestFileUnder(project, dir) { it.fileType == TypeScriptFileType.INSTANCE }

  private fun hasTestFileUnder(project: Project, dir: VirtualFile, condition: (VirtualFile) -> Boolean): Boolean {
    var found = false
    ProjectFileIndex.getInstance(project).iterateContentUnderDirectory(dir) { file ->
      found = !file.isDirectory && JSFile.isJavaScriptFileType(file.fileType) && condition(file) && loadsTestModule(file)
      // Returning false stops the walk, so found keeps the true set by the first match.
      !found
    }
    return found
  }

  private fun loadsTestModule(file: VirtualFile?): Boolean {
    // A JSFile without a virtual file is treated as holding no tests.
    if (file == null) return false
    return try {
      // The whole file is decoded as UTF-8, and either quote may open or close the name, so mixed
      // quotes also match. A file that cannot be read counts as having no tests.
      TEST_MODULE.containsMatchIn(String(file.contentsToByteArray(), Charsets.UTF_8))
    }
    catch (e: IOException) {
      false
    }
  }

  companion object {
    private val TEST_MODULE = Regex("""['"]node:test['"]""")
    private val INSTANCE = NodeJsTestRunnerDetector()

    @JvmStatic
    fun getInstance(): NodeJsTestRunnerDetector = INSTANCE
  }
}
