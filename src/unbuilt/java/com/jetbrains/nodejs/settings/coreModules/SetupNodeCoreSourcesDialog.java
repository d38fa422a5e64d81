/*
 * Sets up the Node.js core module sources for one Node version as a global JavaScript library,
 * through a modal dialog. The constructor builds a sources-location panel, whose validation result
 * gates OK, and a usage-scope panel. On OK, configureSources runs these steps in order: it fills
 * fresh per-version folders under the IDE's JavaScript config directory, records the interpreter
 * version, rebuilds the library in a write action, and maps it to the project or to the selected
 * modules' content roots. An optional checkbox then drops the usage scope of older core libraries,
 * and any failure is logged and shown in an error dialog.
 */
package com.jetbrains.nodejs.settings.coreModules;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbModePermission;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.SwingHelper;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ui.ModuleScopeSelectorComponent;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.nodejs.settings.NeedlessLibraryDependencyManager;
import com.jetbrains.nodejs.settings.NodeSettingsUtil;
import com.jetbrains.nodejs.settings.TaskRunner;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetupNodeCoreSourcesDialog extends DialogWrapper {

  private static final Logger LOG = Logger.getInstance(SetupNodeCoreSourcesDialog.class);

  private final Project myProject;
  private final JComponent myCenterPanel;
  private final ModuleScopeSelectorComponent myModuleScopeSelectorComponent;
  private final SemVer myNodeVersion;
  private final String myLibraryName;
  /**
   * Null when the dependency manager reports no needless library names, so every later use must
   * null-check it.
   */
  private final JCheckBox myRemoveNeedlessDependencies;
  private final NeedlessLibraryDependencyManager myDependencyManager;
  /**
   * Supplies both the location UI shown at the top of the dialog and, after OK, the supplier that
   * writes the source files.
   */
  private final NodeSourcesLocationController myNodeSourcesLocationController;

  public SetupNodeCoreSourcesDialog(@NotNull final Project project, @NotNull final SemVer nodeVersion,
                                    @NotNull String nodeInterpreterPath, @Nullable final VirtualFile requestor) {
    super(project);
    myProject = project;
    myNodeVersion = nodeVersion;
    // The same derived name is used to find, remove and recreate the library, so running the
    // dialog again for a version replaces that version's library.
    myLibraryName = NodeSettingsUtil.getCoreLibraryName(nodeVersion);
    setTitle(NodeJSBundle.message("settings.nodejs.core_library.setup_dialog.title", nodeVersion));

    myModuleScopeSelectorComponent = new ModuleScopeSelectorComponent(project, requestor);
    myDependencyManager = new NeedlessLibraryDependencyManager(project, myLibraryName);
    // The checkbox exists and starts selected only when older core libraries are in use; otherwise
    // the usage-scope panel holds just the module selector.
    if (!myDependencyManager.getNeedlessLibraryNames().isEmpty()) {
      myRemoveNeedlessDependencies = new JCheckBox("Remove old dependencies on Node.js core libraries");
      myRemoveNeedlessDependencies.setSelected(true);
    } else {
      myRemoveNeedlessDependencies = null;
    }
    final JPanel usageScopePanel = createUsageScopePanel(myModuleScopeSelectorComponent, myRemoveNeedlessDependencies);
    usageScopePanel.setBorder(IdeBorderFactory.createTitledBorder("Usage Scope", true));
    myNodeSourcesLocationController = new NodeSourcesLocationController(
      nodeVersion.getRawVersion(), nodeInterpreterPath, getOKAction());

    myCenterPanel = SwingHelper.newLeftAlignedVerticalPanel(myNodeSourcesLocationController.getComponent(), usageScopePanel);

    setOKButtonText("Configure");

    // DialogWrapper.init calls createCenterPanel, so it must run after myCenterPanel is assigned,
    // or the dialog would get a null panel.
    init();
  }

  private static JPanel createUsageScopePanel(@NotNull ModuleScopeSelectorComponent moduleScopeSelectorComponent,
                                              @Nullable JCheckBox removeNeedlessDependencies) {
    final Collection<Component> components = ContainerUtil.newArrayList();
    components.add(moduleScopeSelectorComponent.getComponent());
    if (removeNeedlessDependencies != null) {
      // The 10-pixel strut is added only together with the checkbox, to space it from the selector
      // above.
      components.add(Box.createVerticalStrut(10));
      components.add(removeNeedlessDependencies);
    }
    return SwingHelper.newLeftAlignedVerticalPanel(components);
  }

  @Override
  protected ValidationInfo doValidate() {
    // A non-null ValidationInfo from the location controller keeps the dialog from accepting OK.
    return myNodeSourcesLocationController.validate();
  }

  protected JComponent createCenterPanel() {
    return myCenterPanel;
  }

  @Override
  protected void doOKAction() {
    // Closing the dialog comes first, and the setup work then runs on the event dispatch thread,
    // which the assertion enforces because configureSources opens a write action and may show a
    // message dialog.
    super.doOKAction();
    ApplicationManager.getApplication().assertIsDispatchThread();
    // Creating a library and refreshing new files can start indexing; this permission lets that
    // dumb mode begin in the background while configureSources runs.
    DumbService.allowStartingDumbModeInside(DumbModePermission.MAY_START_BACKGROUND, new Runnable() {
      @Override
      public void run() {
        configureSources();
      }
    });
  }

  @NotNull
  private File fillSourceRootWithNodeCoreModuleFiles() throws IOException {
    // sources are kept below the IDE's 'javaScript' config directory, one folder per Node.js version
    final File nodeHomeDir = new File(JSUtils.getConfigJavaScriptDirPath() + File.separatorChar +
                                      "nodejs" + File.separatorChar +
                                      "nodejs-v" + myNodeVersion + "-src");
    // A plain file sitting where the version folder should be is deleted; if that fails, the
    // IOException's message is shown to the user by configureSources.
    if (nodeHomeDir.exists() && !nodeHomeDir.isDirectory() && !FileUtil.delete(nodeHomeDir)) {
      throw new IOException("Can not delete " + nodeHomeDir.getAbsolutePath());
    }

    final File coreModulesRoot = new File(nodeHomeDir, "core-modules-sources");
    final File sourcesRoot = new File(nodeHomeDir, "node-sources");
    // Both subfolders are wiped and recreated on each run, so files left from an earlier setup of
    // the same version never reach the new library.
    ensureDirIsEmpty(coreModulesRoot);
    ensureDirIsEmpty(sourcesRoot);

    final NodeCoreModuleFilesSupplier coreModuleFilesSupplier = myNodeSourcesLocationController.getNodeCoreModuleFilesSupplier();
    final TaskRunner taskRunner = new TaskRunner(myProject, getTitle());
    // The supplier gets the home folder and both roots, but only the core-modules root is returned
    // and becomes the library's source.
    coreModuleFilesSupplier.fillSourceRootWithCoreModuleSourceFiles(nodeHomeDir, coreModulesRoot, sourcesRoot, taskRunner);

    return coreModulesRoot;
  }

  private void configureSources() {

    try {
      final File sourceRoot = fillSourceRootWithNodeCoreModuleFiles();

      // The version is recorded only after the files were filled without an exception, and before
      // the library exists.
      NodeSettingsUtil.setConfiguredInterpreterVersion(myNodeVersion);

      createNodeCoreLibrary(sourceRoot);

      if (myRemoveNeedlessDependencies != null && myRemoveNeedlessDependencies.isSelected()) {
        myDependencyManager.removeNeedlessUsageScope();
      }
    }
    catch (Exception e) {
      LOG.info("Can't configureSources", e);
      String message = "Can't set up " + myLibraryName;
      if (e instanceof IOException) {
        message += "\n" + e.getMessage();
      }
      Messages.showErrorDialog(myProject, message, getTitle());
    }
  }

  private void createNodeCoreLibrary(@NotNull final File sourceRoot) {

    Runnable task = new Runnable() {
      @Override
      public void run() {
        final JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
        // Only regular files ending in ".js", at any depth below the root, go into the library.
        final List<File> jsFiles = listFilesRecursively(sourceRoot);
        final List<VirtualFile> vFiles = toVirtualFiles(jsFiles);

        ScriptingLibraryModel libraryModel = libraryManager.getLibraryByName(myLibraryName);
        // An existing library with this name is removed first, so the new one replaces it instead
        // of clashing with it.
        if (libraryModel != null) {
          libraryManager.removeLibrary(libraryModel);
        }
        libraryModel = libraryManager.createLibrary(myLibraryName, VfsUtilCore.toVirtualFileArray(vFiles), VirtualFile.EMPTY_ARRAY,
                                                    ArrayUtil.EMPTY_STRING_ARRAY, ScriptingLibraryModel.LibraryLevel.GLOBAL, false);
        libraryModel.setFrameworkDescriptor(new ScriptingFrameworkDescriptor("Node.js Core Modules",
                                                                             myNodeVersion.getParsedVersion()));
        LOG.info("Library '" + libraryModel.getName() + "' created.");

        final ScriptingLibraryMappings libraryMappings = JSLibraryMappings.getInstance(myProject);
        // In project-association mode nothing is mapped unless the user asked for it; otherwise
        // each content root of each selected module gets its own mapping, and a module without
        // content roots gets none.
        if (myModuleScopeSelectorComponent.isProjectAssociationDialog()) {
          if (myModuleScopeSelectorComponent.isProjectAssociationRequested()) {
            libraryMappings.associateWithProject(libraryModel.getName());
            LOG.info("Library '" + libraryModel.getName() + "' have been associated with project");
          }
        }
        else {
          for (Module module : myModuleScopeSelectorComponent.getSelectedModules()) {
            final ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
            final VirtualFile[] roots = moduleRootManager.getContentRoots();
            for (VirtualFile root : roots) {
              libraryMappings.associate(root, libraryModel.getName(), false);
              LOG.info("Library '" + libraryModel.getName() + "' have been associated with " + root);
            }
          }
        }

        // The new library and all its mappings are committed together, after every association has
        // been made.
        libraryManager.commitChanges();
      }
    };
    ApplicationManager.getApplication().runWriteAction(task);
  }

  @NotNull
  private static List<VirtualFile> toVirtualFiles(@NotNull List<File> ioFiles) {
    final List<VirtualFile> vFiles = ContainerUtil.newArrayList();
    for (File ioFile : ioFiles) {
      // Files just written to disk may not be known to the virtual file system yet, so a cheap
      // lookup is tried first and a refresh only when it misses.
      VirtualFile vf = LocalFileSystem.getInstance().findFileByIoFile(ioFile);
      if (vf == null) {
        vf = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(ioFile);
        if (vf == null) {
          LOG.info("Can't find VirtualFile: LocalFileSystem.refreshAndFindFileByIoFile(" + ioFile + ") failed");
        }
      }
      // Files that still cannot be found are logged and left out, so the library can hold fewer
      // files than the folder does.
      if (vf != null) {
        vFiles.add(vf);
      }
    }
    return vFiles;
  }

  private static List<File> listFilesRecursively(@NotNull File dir) {
    final List<File> result = ContainerUtil.newArrayList();
    FileUtil.processFilesRecursively(dir, new Processor<File>() {
      @Override
      public boolean process(File file) {
        if (file.isFile() && file.getName().endsWith(".js")) {
          result.add(file);
        }
        // Returning true keeps the walk going through every file and folder below dir.
        return true;
      }
    });
    return result;
  }

  private static void ensureDirIsEmpty(@NotNull File dir) {
    if (dir.exists()) {
      // A failed delete is only logged, so old contents may survive; the run stops only when the
      // directory cannot be created, and that RuntimeException reaches the user without its
      // detail.
      if (!FileUtil.delete(dir)) {
        LOG.warn("Cannot delete " + dir.getAbsolutePath());
      }
    }
    if (!FileUtil.createDirectory(dir)) {
      throw new RuntimeException("Cannot create " + dir);
    }
  }
}
