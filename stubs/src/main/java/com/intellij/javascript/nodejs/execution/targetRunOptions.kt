// Stands in for the host IDE's API: the target run options of a run configuration.
@file:JvmName("NodeTargetRunOptionsUtil")

package com.intellij.javascript.nodejs.execution

import com.intellij.execution.configurations.RunConfiguration

fun targetRunOptions(shareableOptions: Any?, runConfiguration: RunConfiguration?): NodeTargetRunOptions = NodeTargetRunOptions()
