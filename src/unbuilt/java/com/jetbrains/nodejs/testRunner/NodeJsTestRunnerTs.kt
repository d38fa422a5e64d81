/*
 * Helps start TypeScript test runs under Node.js: it finds test files by glob inside project
 * content, finds and parses the tsconfig that applies to a working directory, and picks the Node
 * option that preloads ts-node or tsx. tryResolveTsPreloadingSpecificModuleOption first reads
 * whether the nearest package.json marks the package as a module type. For ts-node it also checks
 * the tsconfig module target, and for tsx it checks the interpreter's cached version, to choose
 * between an ESM hook and a CommonJS hook. findTestFilesByGlob is a collector built on the glob
 * iterator.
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
import com.jetbrains.nodejs.tsnode.tsNodeConfig
import java.nio.file.Path

val TS_NODE_PACKAGE_DESCRIPTOR: NodePackageDescriptor = NodePackageDescriptor("ts-node")

val TSX_PACKAGE_DESCRIPTOR: NodePackageDescriptor = NodePackageDescriptor("tsx")

/**
 * Matches the glob against paths relative to lookupDir but passes the processor paths relative to
 * rootDir, and directories are skipped. For example, with rootDir /p, lookupDir /p/test and file
 * /p/test/a.spec.ts, the glob sees "a.spec.ts" and the processor gets "test/a.spec.ts". A false
 * return from the processor stops the iteration.
 */
fun iterateContentUnderDirectoryByGlobPattern(
  project: Project, rootDir: VirtualFile, globPattern: String,
  processor: (VirtualFile, Path) -> Boolean,
  lookupDir: VirtualFile = rootDir,
) {
  val rootPath = Path.of(rootDir.path)
  val lookupPath = Path.of(lookupDir.path)
  val matcher = getPathMatcher(globPattern)
  ProjectFileIndex.getInstance(project).iterateContentUnderDirectory(lookupDir) {
    if (!it.isDirectory) {
      val fullPath = Path.of(it.path)
      val relativePathFormLookup = lookupPath.relativize(fullPath)
      if (matcher.matches(relativePathFormLookup)) {
        val relativePathFromRoot = rootPath.relativize(fullPath)
        return@iterateContentUnderDirectory processor(it, relativePathFromRoot)
      }
    }
    true
  }
}

fun findTestFilesByGlob(
  project: Project, rootDir: VirtualFile, globPattern: String,
  lookupDir: VirtualFile = rootDir,
): List<String> {
  return buildList {
    // The processor always returns true, so every matching file is collected, each as a path
    // string relative to rootDir.
    iterateContentUnderDirectoryByGlobPattern(project, rootDir, globPattern, { _, relativePath ->
      add(relativePath.toString())
      true
    }, lookupDir)
  }
}

fun findTsConfigForTsNode(project: Project, workingDir: VirtualFile): TypeScriptConfig? {
  // Runs inside a read action because finding and parsing the config reads project files.
  return ApplicationManager.getApplication().runReadAction(Computable {
    // Tries the lookup with the flag set to true first and falls back to false only when that
    // finds nothing; the first file found wins.
    var tsConfigFiles = TypeScriptConfigServiceImpl.getNearestParentTsConfigs(project, workingDir, true)
    if (tsConfigFiles.isEmpty()) {
      tsConfigFiles = TypeScriptConfigServiceImpl.getNearestParentTsConfigs(project, workingDir, false)
    }
    // Null when neither lookup finds a tsconfig, which makes callers treat the project as not ESM.
    val tsConfigFile = tsConfigFiles.firstOrNull() ?: return@Computable null
    val tsService = TypeScriptConfigService.Provider.get(project)
    tsService.parseConfigFile(tsConfigFile)
  })
}

fun isEsmModuleTarget(jsModuleTarget: JSModuleTarget): Boolean {
  // Only NODENEXT and OTHER count as ESM; every other module target is treated as CommonJS.
  return jsModuleTarget == JSModuleTarget.NODENEXT ||
         jsModuleTarget == JSModuleTarget.OTHER
}

fun isEsmTypeForTsNode(
  project: Project,
  workingDir: VirtualFile,
): Boolean {
  val tsConfig = findTsConfigForTsNode(project, workingDir) ?: return false
  val tsNodeConfig = tsConfig.tsNodeConfig
  // A module set in the tsconfig's ts-node section overrides the top-level compiler module.
  val module = tsNodeConfig?.module ?: tsConfig.module
  return isEsmModuleTarget(module)
}

fun tryResolveTsPreloadingSpecificModuleOption(
  project: Project,
  targetRun: NodeTargetRun,
  typescriptLoader: NodeJsTestRunnerTypeScriptLoader,
  workingDir: VirtualFile,
  startFileOrDir: VirtualFile,
): String? {
  // A missing package.json counts as not a module type.
  val isEsmByPackageJson = PackageJsonUtil.findUpPackageJson(startFileOrDir)?.let {
    PackageJsonData.getOrCreate(it).isModuleType
  } ?: false

  return when (typescriptLoader) {
    NodeJsTestRunnerTypeScriptLoader.TS_NODE -> {
      // Both checks must agree: a package.json of module type with a CommonJS tsconfig module
      // still yields the require hook.
      val isEsm = isEsmByPackageJson && isEsmTypeForTsNode(project, workingDir)
      if (isEsm) {
        "--loader ts-node/esm"
      } else {
        "--require ts-node/register"
      }
    }

    NodeJsTestRunnerTypeScriptLoader.TSX -> {
      if (isEsmByPackageJson) {
        // If no cached version exists, the older loader flag is used. For example, 18.19 and 20.6
        // get --import, while 18.18, 19.x and 20.5 get --loader.
        val nodeVersion = targetRun.interpreter.cachedVersion?.get()
        if (nodeVersion != null &&
            ((nodeVersion.isGreaterOrEqualThan(20, 6, 0)) || (nodeVersion.major == 18 && nodeVersion.minor >= 19))) {
          "--import tsx/esm"
        } else {
          "--loader tsx/esm"
        }
      } else {
        "--require tsx/cjs"
      }
    }

    else -> null
  }
}

fun findNodejsLoaderPackagesForContext(
  project: Project, packageDescriptor: NodePackageDescriptor, localContext: VirtualFile?,
): List<NodePackage> {
  // Returns the list from listAvailable as is.
  val list = packageDescriptor.listAvailable(project, null, localContext, false, true)
  return list
}
