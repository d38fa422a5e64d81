// Stands in for the host IDE's API: completes the sub-paths a package offers in its package.json "exports" after 'package/' in an import; each entry the subclass's filter keeps is offered.
package com.intellij.javascript.nodejs.codeInsight;

import com.google.gson.JsonElement;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PackageJsonExportsCompletionProvider extends CompletionProvider<CompletionParameters> {
  /** Whether the entry is offered in a file of the extension. */
  protected boolean filterByExtension(JSModulePathSubstitution substitution, String ext) {
    return true;
  }

  @Override
  protected void addCompletions(CompletionParameters parameters, ProcessingContext context, CompletionResultSet result) {
    String text = StringUtil.unquoteString(parameters.getPosition().getText());
    int slash = text.indexOf('/', text.startsWith("@") ? text.indexOf('/') + 1 : 0);
    VirtualFile file = parameters.getOriginalFile().getVirtualFile();
    if (slash <= 0 || file == null) {
      return;
    }
    String packageName = text.substring(0, slash);
    VirtualFile packageJson = NodeModuleUtil.findPackageJsonInNodeModules(file.getParent(), packageName);
    JsonElement exports = packageJson == null ? null : PackageJsonData.getOrCreate(packageJson).getExports();
    if (exports == null || !exports.isJsonObject()) {
      return;
    }
    for (Map.Entry<String, JsonElement> entry : exports.getAsJsonObject().entrySet()) {
      String key = entry.getKey();
      if (key.startsWith("./")) {
        List<String> mappings = new ArrayList<>();
        collectMappings(entry.getValue(), mappings);
        if (filterByExtension(new JSModulePathSubstitution(key, mappings), StringUtil.notNullize(file.getExtension()))) {
          result.addElement(LookupElementBuilder.create(packageName + StringUtil.trimEnd(key.substring(1), "*")));
        }
      }
    }
  }

  /** The paths of an entry: a path, or the paths under its conditions ("import", "require", ...). */
  private static void collectMappings(JsonElement value, List<String> mappings) {
    if (value.isJsonPrimitive()) {
      mappings.add(value.getAsString());
    }
    else if (value.isJsonObject()) {
      value.getAsJsonObject().entrySet().forEach(condition -> collectMappings(condition.getValue(), mappings));
    }
    else if (value.isJsonArray()) {
      value.getAsJsonArray().forEach(item -> collectMappings(item, mappings));
    }
  }
}
