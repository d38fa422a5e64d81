// Stands in for the host IDE's API: the fields of a package.json file, read with gson.
package com.intellij.javascript.nodejs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class PackageJsonData {
  public static final String FILE_NAME = "package.json";

  private final JsonObject myObject;

  private PackageJsonData(JsonObject object) {
    myObject = object;
  }

  public static PackageJsonData getOrCreate(VirtualFile packageJson) {
    JsonObject object = new JsonObject();
    try {
      JsonElement element = JsonParser.parseString(new String(packageJson.contentsToByteArray(), StandardCharsets.UTF_8));
      if (element.isJsonObject()) {
        object = element.getAsJsonObject();
      }
    }
    catch (IOException | RuntimeException ignored) {
    }
    return new PackageJsonData(object);
  }

  public String getName() {
    return getString("name");
  }

  public SemVer getVersion() {
    String version = getString("version");
    return version == null ? null : SemVer.parseFromText(version);
  }

  public String getDescription() {
    return getString("description");
  }

  public String getMain() {
    return getString("main");
  }

  /** "type": "module": its .js files are ES modules. */
  public boolean isModuleType() {
    return "module".equals(getString("type"));
  }

  /** The "exports" field as it stands; null when there is none. */
  public JsonElement getExports() {
    return myObject.get("exports");
  }

  private String getString(String name) {
    JsonElement value = myObject.get(name);
    return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
  }
}
