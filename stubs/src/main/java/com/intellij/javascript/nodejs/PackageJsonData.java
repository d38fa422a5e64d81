// Stands in for the host IDE's API: what a package.json declares (here only whether its modules are ES modules).
package com.intellij.javascript.nodejs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class PackageJsonData {
  private final boolean myModuleType;

  private PackageJsonData(boolean moduleType) {
    myModuleType = moduleType;
  }

  public static PackageJsonData getOrCreate(VirtualFile packageJson) {
    try {
      JsonElement json = JsonParser.parseString(new String(packageJson.contentsToByteArray(), StandardCharsets.UTF_8));
      JsonElement type = json.isJsonObject() ? ((JsonObject)json).get("type") : null;
      return new PackageJsonData(type != null && type.isJsonPrimitive() && "module".equals(type.getAsString()));
    }
    catch (IOException | RuntimeException e) {
      return new PackageJsonData(false);
    }
  }

  /** "type": "module". */
  public boolean isModuleType() {
    return myModuleType;
  }
}
