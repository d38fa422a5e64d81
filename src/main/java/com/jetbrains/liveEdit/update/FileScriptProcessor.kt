package com.jetbrains.liveEdit.update

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.JsFileUtil
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm

/**
 * Visits the scripts of a VM and acts on those loaded from one file, found through the debug process's file finder.
 */
abstract class FileScriptProcessor(protected val debugProcess: JavaScriptDebugProcess<*>) {
  /**
   * Null until reset; process then stops the visit at once.
   */
  protected var file: VirtualFile? = null

  open fun reset(file: VirtualFile) {
    this.file = file
  }

  /** False stops the visit. */
  fun process(script: Script): Boolean {
    val file = file ?: return false
    // A script of another file keeps the visit going; for a match, processFileScript decides.
    return if (file == debugProcess.finder.findFile(script.url, debugProcess.session.project)) processFileScript(file, script) else true
  }

  protected abstract fun processFileScript(file: VirtualFile, script: Script): Boolean
}

/**
 * The scripts of a VM loaded from changed files: a script file's source replaces them; a file of another kind (one a
 * server turns into a script) cannot, its pages are reloaded.
 */
class EffectiveFileScriptProcessor private constructor(debugProcess: JavaScriptDebugProcess<*>) : FileScriptProcessor(debugProcess) {
  class Result(val debugProcess: JavaScriptDebugProcess<*>) {
    val effectiveFiles: MutableMap<VirtualFile, MutableList<Script>> = LinkedHashMap()
    val transformedFiles: MutableList<VirtualFile> = ArrayList()
  }

  private var result: Result? = null

  /**
   * Always continues, so every script of the file is collected.
   */
  override fun processFileScript(file: VirtualFile, script: Script): Boolean {
    val result = result!!
    if (JsFileUtil.isScript(file.fileType)) {
      // A file loaded as several scripts lists each of them.
      result.effectiveFiles.getOrPut(file) { ArrayList() }.add(script)
    }
    else if (!result.transformedFiles.contains(file)) {
      result.transformedFiles.add(file)
    }
    return true
  }

  companion object {
    fun getEffective(files: Collection<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>, vm: Vm): Result {
      val processor = EffectiveFileScriptProcessor(debugProcess)
      val result = Result(debugProcess)
      // One result collects over all files; reset changes only the file.
      processor.result = result
      for (file in files) {
        processor.reset(file)
        // Every script of the VM is visited once per file. For example, 3 files and 40 scripts
        // make 120 finder lookups.
        vm.scriptManager.forEachScript(processor::process)
      }
      return result
    }

    fun getEffectiveFiles(files: Collection<VirtualFile>, debugProcess: JavaScriptDebugProcess<*>, vm: Vm): List<VirtualFile> {
      val result = getEffective(files, debugProcess, vm)
      // Script files come first, in visit order, then transformed files.
      return result.effectiveFiles.keys.toList() + result.transformedFiles
    }
  }
}
