// Stands in for the host IDE's API: splits program parameters as a shell does.
package com.intellij.execution.util;

import com.intellij.execution.configurations.ParametersList;

import java.util.List;

public final class ProgramParametersConfigurator {
  private ProgramParametersConfigurator() {
  }

  /**
   * Macros are not expanded in this stub, unlike the platform's, which expands them before
   * splitting.
   */
  public static List<String> expandMacrosAndParseParameters(String parameters) {
    return parameters == null ? List.of() : List.of(ParametersList.parse(parameters));
  }
}
