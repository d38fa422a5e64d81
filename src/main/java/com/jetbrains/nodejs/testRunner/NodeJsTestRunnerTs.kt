/*
 * Supports running Node.js tests through a TypeScript loader (ts-node or tsx). It finds project
 * content files by glob, locates and parses the nearest tsconfig, and decides between ESM and
 * CommonJS. tryResolveTsPreloadingSpecificModuleOption first reads the package.json module type.
 * For ts-node it then goes through isEsmTypeForTsNode, findTsConfigForTsNode and
 * isEsmModuleTarget, and it turns the result into a node command-line flag.
 */
package com.jetbrains.nodejs.testRunner

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.javascript.nodejs.util.NodePackageDescriptor
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.config.JSModuleTarget
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigServiceImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.getPathMatcher
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.nodejs.tsnode.getTsNodeConfig
import java.nio.file.Path

internal val TS_NODE_PACKAGE_DESCRIPTOR: NodePackageDescriptor = NodePackageDescriptor("ts-node")

internal val TSX_PACKAGE_DESCRIPTOR: NodePackageDescriptor = NodePackageDescriptor("tsx")

internal fun iterateContentUnderDirectoryByGlobPattern(
  project: Project,
  rootDir: VirtualFile,
  globPattern: String,
  processor: (VirtualFile, Path) -> Boolean,
  lookupDir: VirtualFile = rootDir,
) {
  // The glob is matched against the path relative to lookupDir, while the processor receives the
  // path relative to rootDir; for example, with rootDir /p and lookupDir /p/test, the file
  // /p/test/a.spec.ts is matched as a.spec.ts but reported as test/a.spec.ts.
  val rootPath = Path.of(rootDir.path)
  val lookupPath = Path.of(lookupDir.path)
  val matcher = getPathMatcher(globPattern)
  ProjectFileIndex.getInstance(project).iterateContentUnderDirectory(lookupDir) { file ->
    if (!file.isDirectory) {
      val fullPath = Path.of(file.path)
      val relativePathFormLookup = lookupPath.relativize(fullPath)
      if (matcher.matches(relativePathFormLookup)) {
        val relativePathFromRoot = rootPath.relativize(fullPath)
        // A false result from the processor stops the iteration; directories and non-matching
        // files return true so the walk continues.
        return@iterateContentUnderDirectory processor(file, relativePathFromRoot)
      }
    }
    true
  }
}

internal fun findTestFilesByGlob(
  project: Project,
  rootDir: VirtualFile,
  globPattern: String,
  lookupDir: VirtualFile = rootDir,
): List<String> {
  val paths = mutableListOf<String>()
  // The collector always returns true, so every matching file is gathered in iteration order.
  iterateContentUnderDirectoryByGlobPattern(project, rootDir, globPattern, { _, relativePath ->
    paths.add(relativePath.toString())
    true
  }, lookupDir)
  return paths
}

internal fun findTsConfigForTsNode(
  project: Project,
  workingDir: VirtualFile,
): TypeScriptConfig? {
  // The tsconfig lookup and parsing run inside a read action.
  return ApplicationManager.getApplication().runReadAction(Computable<TypeScriptConfig?> {
    // strict lookup first, then fall back to the non-strict one
    var tsConfigFiles = TypeScriptConfigServiceImpl.getNearestParentTsConfigsSequence(project, workingDir, strict = true).toList()
    if (tsConfigFiles.isEmpty()) {
      tsConfigFiles = TypeScriptConfigServiceImpl.getNearestParentTsConfigsSequence(project, workingDir, strict = false).toList()
    }
    // The nearest tsconfig wins; if neither lookup finds one, the result is null.
    val tsConfigFile = tsConfigFiles.firstOrNull() ?: return@Computable null
    val tsService = TypeScriptConfigService.Provider.get(project)
    tsService.parseConfigFile(tsConfigFile)
  })
}

internal fun isEsmModuleTarget(jsModuleTarget: JSModuleTarget): Boolean {
  return jsModuleTarget == JSModuleTarget.NODENEXT || jsModuleTarget == JSModuleTarget.OTHER
}

internal fun isEsmTypeForTsNode(
  project: Project,
  workingDir: VirtualFile,
): Boolean {
  // Without a tsconfig the project is treated as not ESM.
  val tsConfig = findTsConfigForTsNode(project, workingDir) ?: return false
  val tsNodeConfig = tsConfig.getTsNodeConfig()
  // A module setting in the ts-node section of the tsconfig overrides the top-level compiler
  // module.
  val module = tsNodeConfig?.module ?: tsConfig.module
  return isEsmModuleTarget(module)
}

internal fun tryResolveTsPreloadingSpecificModuleOption(
  project: Project,
  targetRun: NodeTargetRun,
  typescriptLoader: NodeJsTestRunnerTypeScriptLoader,
  workingDir: VirtualFile,
  startFileOrDir: VirtualFile,
): String? {
  // True only when a package.json is found above startFileOrDir and declares module type; a
  // missing package.json gives false.
  val isEsmByPackageJson = PackageJsonUtil.findUpPackageJson(startFileOrDir)?.let {
    PackageJsonData.getOrCreate(it).isModuleType
  } == true
  return when (typescriptLoader) {
    NodeJsTestRunnerTypeScriptLoader.TS_NODE -> {
      // ts-node uses its ESM loader only when both package.json and the tsconfig module target
      // indicate ESM.
      val isEsm = isEsmByPackageJson && isEsmTypeForTsNode(project, workingDir)
      if (isEsm) "--loader ts-node/esm" else "--require ts-node/register"
    }
    NodeJsTestRunnerTypeScriptLoader.TSX -> {
      if (isEsmByPackageJson) {
        val nodeVersion = targetRun.interpreter.cachedVersion?.get()
        // --import is chosen for Node 20.6.0 or later, or for 18.19 or later within 18.x; for
        // example, 18.18 or an unknown cached version falls back to --loader.
        if (nodeVersion != null && (nodeVersion.isGreaterOrEqualThan(20, 6, 0)
                                    || (nodeVersion.major == 18 && nodeVersion.minor >= 19))) {
          "--import tsx/esm"
        }
        else {
          "--loader tsx/esm"
        }
      } else {
        "--require tsx/cjs"
      }
    }
    else -> null
  }
}

internal fun findNodejsLoaderPackagesForContext(
  project: Project,
  packageDescriptor: NodePackageDescriptor,
  localContext: VirtualFile?,
): List<NodePackage> {
  // The packages found by listAvailable are returned unchanged; localContext may be null.
  val list = packageDescriptor.listAvailable(project, null, localContext, false, true)
  return list
}
