// Stands in for the host IDE's API: the scope of a test run, saved as the attributes scope-kind, test-directory, test-file and test-names (names separated by ';', outermost suite first).
package com.intellij.javascript.testing.runScope;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.openapi.util.text.StringUtil;
import org.jdom.Element;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Holds a run scope (kind, directory, file and test names) made through its Builder, which
 * defaults to all tests and turns null paths into empty strings. The scope saves itself as four
 * element attributes and reads them back; a missing kind reads as all tests, and names are split
 * on ';'. Validation checks only what the kind needs: an existing directory for a directory run,
 * an existing file for file, suite and test runs, and names for suite and test runs unless empty
 * names are allowed.
 */
public final class JsTestRunScope {
  private static final String SEPARATOR = ";";

  private final JsTestRunScopeKind myKind;
  private final String myTestDirectoryPath;
  private final String myTestFilePath;
  private final List<String> myTestNames;

  private JsTestRunScope(Builder builder) {
    myKind = builder.myKind;
    myTestDirectoryPath = builder.myTestDirectoryPath;
    myTestFilePath = builder.myTestFilePath;
    myTestNames = List.copyOf(builder.myTestNames);
  }

  public JsTestRunScopeKind getKind() {
    return myKind;
  }

  public String getTestDirectoryPath() {
    return myTestDirectoryPath;
  }

  public String getTestFilePath() {
    return myTestFilePath;
  }

  public List<String> getTestNames() {
    return myTestNames;
  }

  public Builder builder() {
    return new Builder().kind(myKind).testDirectoryPath(myTestDirectoryPath).testFilePath(myTestFilePath).testNames(myTestNames);
  }

  /** The directory, file or names that the kind needs are given and the directory or file exists. */
  public void validateForRunConfiguration(boolean allowEmptyTestNames) throws RuntimeConfigurationError {
    switch (myKind) {
      case DIRECTORY -> {
        if (StringUtil.isEmptyOrSpaces(myTestDirectoryPath)) {
          throw new RuntimeConfigurationError("Test directory is not specified");
        }
        if (!new File(myTestDirectoryPath).isDirectory()) {
          throw new RuntimeConfigurationError("Test directory not found: " + myTestDirectoryPath);
        }
      }
      case TEST_FILE, SUITE, TEST -> {
        if (StringUtil.isEmptyOrSpaces(myTestFilePath)) {
          throw new RuntimeConfigurationError("Test file is not specified");
        }
        if (!new File(myTestFilePath).isFile()) {
          throw new RuntimeConfigurationError("Test file not found: " + myTestFilePath);
        }
        if (myKind != JsTestRunScopeKind.TEST_FILE && myTestNames.isEmpty() && !allowEmptyTestNames) {
          throw new RuntimeConfigurationError("Test names are not specified");
        }
      }
      default -> {
      }
    }
  }

  public void writeExternal(Element element) {
    element.setAttribute("scope-kind", myKind.name());
    element.setAttribute("test-directory", myTestDirectoryPath);
    element.setAttribute("test-file", myTestFilePath);
    element.setAttribute("test-names", joinTestNames(myTestNames));
  }

  public static JsTestRunScope readExternal(Element element) {
    String kind = element.getAttributeValue("scope-kind");
    return new Builder()
      .kind(kind == null ? JsTestRunScopeKind.ALL : JsTestRunScopeKind.valueOf(kind))
      .testDirectoryPath(element.getAttributeValue("test-directory"))
      .testFilePath(element.getAttributeValue("test-file"))
      .testNames(parseTestNames(StringUtil.notNullize(element.getAttributeValue("test-names"))))
      .build();
  }

  static String joinTestNames(List<String> names) {
    return String.join(SEPARATOR, names);
  }

  static List<String> parseTestNames(String names) {
    return names.isEmpty() ? List.of() : Arrays.asList(names.split(SEPARATOR));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JsTestRunScope scope && myKind == scope.myKind && myTestDirectoryPath.equals(scope.myTestDirectoryPath)
           && myTestFilePath.equals(scope.myTestFilePath) && myTestNames.equals(scope.myTestNames);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myKind, myTestDirectoryPath, myTestFilePath, myTestNames);
  }

  @Override
  public String toString() {
    return myKind + " " + myTestDirectoryPath + " " + myTestFilePath + " " + myTestNames;
  }

  public static final class Builder {
    private JsTestRunScopeKind myKind = JsTestRunScopeKind.ALL;
    private String myTestDirectoryPath = "";
    private String myTestFilePath = "";
    private List<String> myTestNames = List.of();

    public Builder kind(JsTestRunScopeKind kind) {
      myKind = kind;
      return this;
    }

    public Builder testDirectoryPath(String testDirectoryPath) {
      myTestDirectoryPath = StringUtil.notNullize(testDirectoryPath);
      return this;
    }

    public Builder testFilePath(String testFilePath) {
      myTestFilePath = StringUtil.notNullize(testFilePath);
      return this;
    }

    public Builder testNames(List<String> testNames) {
      myTestNames = testNames;
      return this;
    }

    public JsTestRunScope build() {
      return new JsTestRunScope(this);
    }
  }
}
