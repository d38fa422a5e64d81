// Stands in for the host IDE's API: the test console. It prints the process output; from the service messages a reporter writes (##teamcity[...] lines) it prints each test with its outcome as it ends, and the totals when the process ends.
package com.intellij.execution.testframework.ui;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.Key;
import host.TextConsoleView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns the reporter's ##teamcity[...] lines on standard output into plain printed lines: one
 * passed, FAILED or ignored line per finished test, named through its suites, and a totals line
 * when the process ends, where the platform's test console shows the tests as a tree instead.
 */
public class BaseTestsOutputConsoleView implements ConsoleView {
  private static final String SERVICE_MESSAGE_START = "##teamcity[";

  private final SMTRunnerConsoleProperties myProperties;
  private final TextConsoleView myConsole = new TextConsoleView();
  /** Suites and tests by node id: their name and parent's node id. */
  private final Map<String, String[]> myNodes = new HashMap<>();
  private final Map<String, String> myFailures = new HashMap<>();
  private int myPassed;
  private int myFailed;
  private int myIgnored;

  public BaseTestsOutputConsoleView(SMTRunnerConsoleProperties properties) {
    myProperties = properties;
  }

  public SMTRunnerConsoleProperties getProperties() {
    return myProperties;
  }

  @Override
  public void print(String text, ConsoleViewContentType contentType) {
    myConsole.print(text, contentType);
  }

  @Override
  public void attachToProcess(ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        String line = event.getText().trim();
        if (outputType == ProcessOutputTypes.STDOUT && line.startsWith(SERVICE_MESSAGE_START) && line.endsWith("]")) {
          serviceMessage(line.substring(SERVICE_MESSAGE_START.length(), line.length() - 1));
        }
        else {
          print(event.getText(), ConsoleViewContentType.getConsoleViewType(outputType));
        }
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        print("Tests: " + myPassed + " passed, " + myFailed + " failed, " + myIgnored + " ignored, "
              + (myPassed + myFailed + myIgnored) + " total\n", ConsoleViewContentType.SYSTEM_OUTPUT);
      }
    });
  }

  private void serviceMessage(String message) {
    int space = message.indexOf(' ');
    String name = space < 0 ? message : message.substring(0, space);
    Map<String, String> attributes = space < 0 ? Map.of() : attributes(message.substring(space + 1));
    String nodeId = attributes.get("nodeId");
    switch (name) {
      case "testSuiteStarted", "testStarted" -> myNodes.put(nodeId, new String[]{attributes.get("name"), attributes.get("parentNodeId")});
      case "testFailed" -> myFailures.put(nodeId, attributes.getOrDefault("message", ""));
      case "testIgnored" -> myFailures.put(nodeId, null);
      case "testFinished" -> testFinished(nodeId, attributes.get("duration"));
      default -> {
      }
    }
  }

  private void testFinished(String nodeId, String duration) {
    String outcome;
    if (!myFailures.containsKey(nodeId)) {
      outcome = "passed ";
      myPassed++;
    }
    else if (myFailures.get(nodeId) == null) {
      outcome = "ignored";
      myIgnored++;
    }
    else {
      outcome = "FAILED ";
      myFailed++;
    }
    StringBuilder text = new StringBuilder(outcome).append(' ').append(fullName(nodeId));
    if (duration != null && !outcome.equals("ignored")) {
      text.append(" (").append(duration).append(" ms)");
    }
    String failure = myFailures.get(nodeId);
    if (failure != null && !failure.isBlank()) {
      text.append("\n        ").append(failure.strip().replace("\n", "\n        "));
    }
    print(text.append('\n').toString(), ConsoleViewContentType.SYSTEM_OUTPUT);
  }

  /** The names of the test and the suites it is in, outermost first. */
  private String fullName(String nodeId) {
    String[] node = myNodes.get(nodeId);
    if (node == null) {
      return String.valueOf(nodeId);
    }
    String parent = node[1] == null || !myNodes.containsKey(node[1]) ? "" : fullName(node[1]) + " > ";
    return parent + node[0];
  }

  /** The attributes name='value' of a service message, with its |-escapes undone. */
  private static Map<String, String> attributes(String text) {
    Map<String, String> attributes = new LinkedHashMap<>();
    int i = 0;
    while (i < text.length()) {
      int eq = text.indexOf("='", i);
      if (eq < 0) {
        break;
      }
      String name = text.substring(i, eq).trim();
      StringBuilder value = new StringBuilder();
      int j = eq + 2;
      for (; j < text.length() && text.charAt(j) != '\''; j++) {
        char c = text.charAt(j);
        if (c == '|' && j + 1 < text.length()) {
          char next = text.charAt(++j);
          value.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
        }
        else {
          value.append(c);
        }
      }
      attributes.put(name, value.toString());
      i = j + 1;
    }
    return attributes;
  }

  @Override
  public void addMessageFilter(Filter filter) {
    myConsole.addMessageFilter(filter);
  }

  /**
   * Does nothing in this stub, where the platform's console releases what it holds when disposed.
   */
  @Override
  public void dispose() {
  }
}
