/*
 * Registers basic completion for the module name token inside an ES6 import's from clause, reusing
 * the package.json exports completion provider. Its override decides each path substitution from
 * that substitution's own mappings alone.
 */
package com.jetbrains.nodejs.codeInsight.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.javascript.nodejs.codeInsight.PackageJsonExportsCompletionProvider
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.ecmascript6.psi.ES6FromClause
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.patterns.PlatformPatterns.psiElement

// The module name token of an import's from clause.
private val fromClausePattern = psiElement().withParent(ES6FromClause::class.java)

internal class NodeJsCompletionContributor : CompletionContributor() {
  init {
    extend(CompletionType.BASIC, fromClausePattern, object : PackageJsonExportsCompletionProvider() {
      override fun filterByExtension(substitution: JSModulePathSubstitution, ext: String): Boolean =
        substitution.mappings.any { mapping ->
          mapping.endsWith("*") || TypeScriptUtil.TYPESCRIPT_AND_JS_EXTENSIONS.any { mapping.endsWith(it) }
        }
    })
  }
}
