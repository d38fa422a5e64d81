// Stands in for the host IDE's API: the project's TypeScript configurations. Plain: no tsconfig.json is parsed here.
package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface TypeScriptConfigService {
  TypeScriptConfig parseConfigFile(VirtualFile configFile);

  final class Provider {
    private Provider() {
    }

    public static TypeScriptConfigService get(Project project) {
      return configFile -> null;
    }
  }
}
