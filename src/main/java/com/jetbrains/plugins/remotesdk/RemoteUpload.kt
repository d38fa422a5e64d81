/*
 * Wraps a Progressive in an IntelliJ progress task and writes the running IDE's build number to a
 * stream as UTF-8 text. getLocalVersion supplies the string that writeHelpersVersionContent
 * prints.
 */
package com.jetbrains.plugins.remotesdk

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Progressive
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.CharsetToolkit
import org.apache.commons.vfs2.FileSystemException
import org.jetbrains.annotations.NonNls
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

internal val LOG = Logger.getInstance(RemoteUpload::class.java)

@NonNls internal const val VERSION_FILE = "build.txt"

/**
 * Only builds the task and does not queue it. Both variants pass run straight to progressive, so
 * isModal decides only whether the IDE shows a blocking dialog or runs the work in the background.
 */
fun createTask(project: Project?, title: String, canBeCancelled: Boolean, isModal: Boolean, progressive: Progressive): Task {
  val task: Task
  if (isModal) {
    task = object : Task.Modal(project, title, canBeCancelled) {
      override fun run(indicator: ProgressIndicator) = progressive.run(indicator)
    }
  }
  else {
    task = object : Task.Backgroundable(project, title, canBeCancelled) {
      override fun run(indicator: ProgressIndicator) = progressive.run(indicator)
    }
  }
  return task
}

internal fun getLocalVersion(): String = ApplicationInfo.getInstance().build.asString()

@Throws(FileSystemException::class)
internal fun writeHelpersVersionContent(outputStream: OutputStream) {
  // use closes the writer, which flushes the text and also closes the caller's outputStream, so
  // nothing more can be written to it afterwards.
  PrintWriter(OutputStreamWriter(outputStream, CharsetToolkit.UTF8_CHARSET)).use {
    it.print(getLocalVersion())
  }
}
