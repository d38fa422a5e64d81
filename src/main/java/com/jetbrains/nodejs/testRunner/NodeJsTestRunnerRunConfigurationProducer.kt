/*
 * Builds and matches Node.js test runner run configurations from an editor or project-view
 * location. buildContextSettings sorts the context element into one of three cases: a directory
 * gets an ALL or DIRECTORY scope, an element inside a suite or test gets a SUITE or TEST scope,
 * and any other element falls back to a TEST_FILE scope for its file. Each case produces an
 * ExtendedSettings, which copies the template settings and fills in the scope, a guessed working
 * directory when none is set, the language and possibly a detected TypeScript loader.
 * setupConfigurationFromCompatibleContext stores that result on a configuration, while
 * isConfigurationFromCompatibleContext rebuilds it from a fresh template and compares it with an
 * existing one.
 */
package com.jetbrains.nodejs.testRunner

import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.javascript.testFramework.JsTestElementPath
import com.intellij.javascript.testFramework.nodejs.testRunner.NodeJsTestFileStructure
import com.intellij.javascript.testing.runConfiguration.JsTestRunConfigurationProducer
import com.intellij.javascript.testing.runScope.JsTestRunScope
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.util.JSProjectUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore

class NodeJsTestRunnerRunConfigurationProducer : JsTestRunConfigurationProducer<NodeJsTestRunnerRunConfiguration>() {

  override fun getConfigurationFactory(): ConfigurationFactory {
    return NodeJsTestRunnerRunConfigurationType.getInstance()
  }

  override fun getTestFrameworkDetector(): NodeJsTestRunnerDetector {
    return NodeJsTestRunnerDetector.getInstance()
  }

  override fun setupConfigurationFromCompatibleContext(
    configuration: NodeJsTestRunnerRunConfiguration,
    context: ConfigurationContext,
    sourceElement: Ref<PsiElement>,
  ): Boolean {
    val psiElement = context.psiLocation
    // On success the source element becomes the suite, test, file or directory the scope was built
    // for; on failure the configuration is left unchanged.
    if (psiElement != null && isTestRunnerAvailableFor(psiElement, context)) {
      val extendedSettings = buildContextSettings(psiElement, configuration.settings) ?: return false
      configuration.settings = extendedSettings.settings
      sourceElement.set(extendedSettings.enclosingElement)
      // Runs after the settings are assigned so the generated name reflects the new scope.
      configuration.setGeneratedName()
      return true
    }
    return false
  }

  override fun isConfigurationFromCompatibleContext(
    configuration: NodeJsTestRunnerRunConfiguration,
    context: ConfigurationContext,
  ): Boolean {
    val psiElement = context.psiLocation ?: return false
    // Settings are rebuilt from a cloned template rather than the given configuration, so an
    // existing configuration matches when its working directory and scope equal what a new one for
    // this location would get; language, loader and node options are not compared.
    val template = cloneTemplateConfiguration(context).configuration as? NodeJsTestRunnerRunConfiguration ?: return false
    val thisEnv = buildContextSettings(psiElement, template.settings)?.settings ?: return false
    val thatEnv = configuration.settings
    // Normalizing separators makes, for example, "C:\proj" and "C:/proj" compare equal.
    return FileUtil.toSystemIndependentName(thisEnv.workingDir) == FileUtil.toSystemIndependentName(thatEnv.workingDir)
           && thisEnv.scope == thatEnv.scope
  }

  /**
   * Pairs the final settings with the element the scope targets. The loader is passed as a lambda
   * so the package lookup runs only when the condition in init needs it.
   */
  private inner class ExtendedSettings(
    templateSettings: NodeJsTestRunnerRunSettings,
    configureScope: JsTestRunScope.Builder.() -> Unit,
    language: NodeJsTestRunnerLanguageSetting,
    resolveTypeScriptLoader: () -> NodeJsTestRunnerTypeScriptLoader,
    contextFileOrDir: VirtualFile,
    val enclosingElement: PsiElement,
  ) {
    var settings: NodeJsTestRunnerRunSettings

    init {
      val settingsBuilder = templateSettings.builder()
      settingsBuilder.scope(configureScope)
      // A template with an explicit working directory keeps it; only a blank one is guessed, and
      // it stays blank if no directory can be guessed.
      if (templateSettings.workingDir.isBlank()) {
        val workingDir = guessWorkingDir(enclosingElement.project, contextFileOrDir)
        if (workingDir != null) {
          settingsBuilder.workingDir(workingDir.path)
        }
      }
      settingsBuilder.language(language)
      // A loader is detected only when all three hold: the language is TypeScript, the node
      // options name no loader, and the template still has the manual-setup value. A template that
      // already selects TSX keeps TSX.
      if (language == NodeJsTestRunnerLanguageSetting.TYPE_SCRIPT
        && !NodeJsTestRunnerTypeScriptLoader.hasLoaderInNodeOptions(templateSettings.nodeOptions)
        && templateSettings.typeScriptLoader == NodeJsTestRunnerTypeScriptLoader.MANUAL_SETUP_IN_NODE_OPTION) {
        settingsBuilder.typeScriptLoader(resolveTypeScriptLoader())
      }
      settings = settingsBuilder.build()
    }
  }

  /**
   * Directories are handled first. For other elements the narrower scope wins, so a suite or test
   * is tried before the whole file. Returns null when the element has no virtual file or no test
   * structure is found.
   */
  private fun buildContextSettings(element: PsiElement, templateRunSettings: NodeJsTestRunnerRunSettings): ExtendedSettings? {
    val psiFile = element.containingFile
    val file = PsiUtilCore.getVirtualFile(element) ?: return null
    val ctx = Context(element, psiFile, file, templateRunSettings)
    if (element is PsiDirectory) {
      return buildDirectorySettings(element, ctx)
    }
    buildSuiteOrTestSettings(ctx)?.let { return it }
    buildTestFileSettings(ctx)?.let { return it }
    return null
  }

  /**
   * A directory with a virtual file depends only on tests below it. Any other element needs a
   * containing JSFile in which the detector finds tests.
   */
  override fun isTestRunnerAvailableFor(element: PsiElement): Boolean {
    if (element is PsiDirectory) {
      element.virtualFile?.let { dir ->
        return getTestFrameworkDetector().hasTestsUnderDirectory(element.project, dir)
      }
    }
    val file = getContainingJsFile(element) ?: return false
    return getTestFrameworkDetector().hasTestsInFile(file)
  }

  private fun buildDirectorySettings(psiDir: PsiDirectory, ctx: Context): ExtendedSettings? {
    val dir = ctx.file
    if (getTestFrameworkDetector().hasTestsUnderDirectory(psiDir.project, dir)) {
      val isTs = getTestFrameworkDetector().hasTsTestsUnderDirectory(psiDir.project, dir)
      val language = resolveLanguage(isTs)
      return ExtendedSettings(
        templateSettings = ctx.templateRunSettings,
        configureScope = {
          if (ctx.file == ProjectUtil.guessProjectDir(psiDir.project)) {
            kind(JsTestRunScopeKind.ALL)
          }
          else {
            kind(JsTestRunScopeKind.DIRECTORY)
            testDirectoryPath(ctx.file.path)
          }
        },
        language = language,
        resolveTypeScriptLoader = {
          resolveTypeScriptLoader(psiDir, language)
        },
        contextFileOrDir = dir,
        enclosingElement = psiDir,
      )
    }
    return null
  }

  private fun buildSuiteOrTestSettings(ctx: Context): ExtendedSettings? {
    // Files and directories yield no path here, so they fall through to the whole-file case.
    val suiteOrTestPath = findContextSuiteOrTestPath(ctx.element) ?: return null
    // Falls back to JavaScript when no test structure is found for the element.
    val isTs = getTestFileStructure(ctx.element)?.isTypeScript ?: false
    val language = resolveLanguage(isTs)
    return ExtendedSettings(
      templateSettings = ctx.templateRunSettings,
      configureScope = {
        testFilePath(ctx.file.path)
        suiteOrTestPath.testName.let { testName ->
          if (testName == null) {
            kind(JsTestRunScopeKind.SUITE)
            testNames(suiteOrTestPath.suiteNames)
          }
          else {
            kind(JsTestRunScopeKind.TEST)
            testNames(suiteOrTestPath.suiteNames + testName)
          }
        }
      },
      language = language,
      resolveTypeScriptLoader = {
        resolveTypeScriptLoader(ctx.element, language)
      },
      contextFileOrDir = ctx.file,
      enclosingElement = suiteOrTestPath.testElement,
    )
  }

  private fun buildTestFileSettings(ctx: Context): ExtendedSettings? {
    // Null when the containing file is not a JSFile or the detector finds no test structure in it.
    val structure = getTestFileStructure(ctx.psiFile) ?: return null
    val language = resolveLanguage(structure.isTypeScript)
    return ExtendedSettings(
      templateSettings = ctx.templateRunSettings,
      configureScope = {
        kind(JsTestRunScopeKind.TEST_FILE)
        testFilePath(ctx.file.path)
      },
      language = language,
      resolveTypeScriptLoader = {
        resolveTypeScriptLoader(ctx.element, language)
      },
      contextFileOrDir = ctx.file,
      enclosingElement = structure.jsFile,
    )
  }

  private fun resolveLanguage(isTypeScript: Boolean): NodeJsTestRunnerLanguageSetting {
    return if (isTypeScript) NodeJsTestRunnerLanguageSetting.TYPE_SCRIPT else NodeJsTestRunnerLanguageSetting.JAVA_SCRIPT
  }

  private fun resolveTypeScriptLoader(
    psiElementOrDir: PsiElement,
    language: NodeJsTestRunnerLanguageSetting,
  ): NodeJsTestRunnerTypeScriptLoader {
    // ts-node is checked before tsx, so a context where both packages are found gets TS_NODE.
    // JavaScript, or TypeScript with neither package found, gets the manual-setup value.
    if (language == NodeJsTestRunnerLanguageSetting.TYPE_SCRIPT) {
      val project = psiElementOrDir.project
      // A directory is its own lookup context; any other element uses the file that contains it.
      val localContext = if (psiElementOrDir is PsiDirectory) {
        psiElementOrDir.virtualFile
      }
      else {
        psiElementOrDir.containingFile.virtualFile
      }
      if (findNodejsLoaderPackagesForContext(project, TS_NODE_PACKAGE_DESCRIPTOR, localContext).isNotEmpty()) {
        return NodeJsTestRunnerTypeScriptLoader.TS_NODE
      }
      if (findNodejsLoaderPackagesForContext(project, TSX_PACKAGE_DESCRIPTOR, localContext).isNotEmpty()) {
        return NodeJsTestRunnerTypeScriptLoader.TSX
      }
    }
    return NodeJsTestRunnerTypeScriptLoader.MANUAL_SETUP_IN_NODE_OPTION
  }

  private fun findContextSuiteOrTestPath(element: PsiElement): JsTestElementPath? {
    if (element is PsiFileSystemItem) {
      return null
    }
    // The element's text range is used to find the test element path within the file's test
    // structure that covers it.
    val textRange = element.textRange ?: return null
    return getTestFileStructure(element)?.findTestElementPath(textRange)
  }

  private fun getContainingJsFile(element: PsiElement?): JSFile? {
    return element?.containingFile as? JSFile
  }

  private fun getTestFileStructure(element: PsiElement?): NodeJsTestFileStructure? {
    val jsFile = getContainingJsFile(element) ?: return null
    return getTestFrameworkDetector().findTestsStructure(jsFile)
  }

  // Prefers the nearest package.json directory, then the content root, then the file's parent.
  private fun guessWorkingDir(project: Project, contextFile: VirtualFile): VirtualFile? {
    // findFileUpToContentRoot returns the package.json file itself, so its parent is the directory
    // that is used.
    var workingDir = JSProjectUtil.findFileUpToContentRoot(project, contextFile, "package.json")?.parent
    if (workingDir == null) {
      workingDir = ProjectFileIndex.getInstance(project).getContentRootForFile(contextFile)
    }
    if (workingDir == null) {
      // The last fallback; the result is null only if the file has no parent.
      workingDir = contextFile.parent
    }
    return workingDir
  }

  /**
   * Bundles the inputs shared by the three settings builders so each one works from the same
   * element, files and template. psiFile may be null because the element can be a directory.
   */
  private class Context(
    val element: PsiElement,
    val psiFile: PsiFile?,
    val file: VirtualFile,
    val templateRunSettings: NodeJsTestRunnerRunSettings,
  )
}
