package com.jetbrains.nodejs.codeInsight.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.javascript.nodejs.codeInsight.PackageJsonExportsCompletionProvider
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution

internal class NodeJsCompletionContributor : CompletionContributor() {
  init {
    // Offers package.json "exports" completions in from-clauses; an entry is kept when any mapping
    // ends in a wildcard or a JS/TS extension, so the requested ext parameter never narrows the
    // result.
    extend(CompletionType.BASIC, fromClausePattern, object : PackageJsonExportsCompletionProvider() {
      override fun filterByExtension(substitution: JSModulePathSubstitution, ext: String): Boolean =
        substitution.mappings.any { mapping ->
          mapping.endsWith("*") || TypeScriptUtil.TYPESCRIPT_AND_JS_EXTENSIONS.any { mapping.endsWith(it) }
        }
    })
  }
}
