package com.jetbrains.nodejs.testRunner

import com.intellij.execution.Executor
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties

/** The test console of a node test runner configuration. */
class NodeJsTestRunnerConsoleProperties(configuration: NodeJsTestRunnerRunConfiguration, executor: Executor) :
  SMTRunnerConsoleProperties(configuration, "NodeJsTestRunner", executor)
