package com.jetbrains.nodejs.tsnode

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.lang.javascript.config.JSModuleTarget
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig

/** The "ts-node" section of a tsconfig.json: the options ts-node uses over the file's own. */
class TsNodeConfig(val module: JSModuleTarget?)

/** The ts-node section of the configuration's file; null when it has none or the file cannot be read. */
fun TypeScriptConfig.getTsNodeConfig(): TsNodeConfig? {
  val json = try {
    JsonParser.parseString(String(configFile.contentsToByteArray(), Charsets.UTF_8))
  }
  catch (e: Exception) {
    // Any failure to read or parse the file gives null, the same as having no ts-node section.
    return null
  }
  /**
   * If the root or the "ts-node" value is not an object, the result is null.
   */
  val tsNode = (json as? JsonObject)?.get("ts-node") as? JsonObject ?: return null
  val module = (tsNode.get("compilerOptions") as? JsonObject)?.get("module")?.asString
  /**
   * A missing module option leaves module null, which is different from OTHER for an unrecognized
   * value.
   */
  return TsNodeConfig(module?.let { moduleTarget(it) })
}

/**
 * Matching ignores case: "CommonJS" gives COMMONJS, "Node16" and "NodeNext" both give NODENEXT,
 * and anything else, e.g. "ESNext", gives OTHER.
 */
private fun moduleTarget(module: String): JSModuleTarget = when (module.lowercase()) {
  "commonjs" -> JSModuleTarget.COMMONJS
  "node16", "nodenext" -> JSModuleTarget.NODENEXT
  else -> JSModuleTarget.OTHER
}
