/*
 * Dialog that sets up a global JavaScript library of Node.js core module sources for one Node
 * version. The constructor builds the panel from a sources location controller and a module scope
 * selector. It adds a checkbox for removing old core library dependencies only when
 * NeedlessLibraryDependencyManager reports any. On OK, configureSources prepares a directory under
 * the IDE system path and has the controller's supplier fill it. It then records the interpreter
 * version and, inside a write action, replaces any library of the same name with one built from
 * the extracted .js files, associating it with the project or with the selected modules' content
 * roots. An exception anywhere in this chain is logged and shown in an error dialog instead of
 * propagating.
 */
package com.jetbrains.nodejs.settings.coreModules;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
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
import com.jetbrains.nodejs.library.NodeGlobalsLibraryProvider;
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

  @NotNull private final Project myProject;
  @NotNull private final JComponent myCenterPanel;
  @NotNull private final ModuleScopeSelectorComponent myModuleScopeSelectorComponent;
  @NotNull private final String myNodeVersion;
  @NotNull private final String myLibraryName;
  /**
   * Null when there are no needless library names; then the checkbox is neither shown nor
   * consulted when configuring.
   */
  @Nullable private final JCheckBox myRemoveNeedlessDependencies;
  @NotNull private final NeedlessLibraryDependencyManager myDependencyManager;
  @NotNull private final NodeSourcesLocationController myNodeSourcesLocationController;

  public SetupNodeCoreSourcesDialog(@NotNull Project project,
                                    @NotNull String nodeVersion,
                                    @NotNull String nodeInterpreterPath,
                                    @Nullable VirtualFile requestor) {
    super(project);
    myProject = project;
    myNodeVersion = nodeVersion;
    myLibraryName = NodeSettingsUtil.getCoreLibraryName(nodeVersion);
    setTitle(NodeJSBundle.message("settings.nodejs.core_library.setup_dialog.title", nodeVersion));
    myModuleScopeSelectorComponent = new ModuleScopeSelectorComponent(project, requestor);
    myDependencyManager = new NeedlessLibraryDependencyManager(project, myLibraryName);
    if (myDependencyManager.getNeedlessLibraryNames().isEmpty()) {
      myRemoveNeedlessDependencies = null;
    } else {
      myRemoveNeedlessDependencies = new JCheckBox("Remove old dependencies on Node.js core libraries");
      // Removal of old dependencies is opted in by default.
      myRemoveNeedlessDependencies.setSelected(true);
    }
    JPanel usageScopePanel = createUsageScopePanel(myModuleScopeSelectorComponent, myRemoveNeedlessDependencies);
    usageScopePanel.setBorder(IdeBorderFactory.createTitledBorder("Usage Scope", true));

    // The controller gets the OK action and later supplies both validation and the
    // NodeCoreModuleFilesSupplier used to fill the source root.
    myNodeSourcesLocationController = new NodeSourcesLocationController(nodeVersion, nodeInterpreterPath, getOKAction());

    myCenterPanel = SwingHelper.newLeftAlignedVerticalPanel(myNodeSourcesLocationController.getComponent(), usageScopePanel);
    setOKButtonText("Configure");
    // init() comes last because DialogWrapper builds its content through createCenterPanel, which
    // returns myCenterPanel and must not be null.
    init();
  }

  private static JPanel createUsageScopePanel(@NotNull ModuleScopeSelectorComponent moduleScopeSelectorComponent,
                                              @Nullable JCheckBox removeNeedlessDependencies) {
    Collection<Component> components = ContainerUtil.newArrayList();
    components.add(moduleScopeSelectorComponent.getComponent());
    if (removeNeedlessDependencies != null) {
      // A 10-pixel gap separates the scope selector from the checkbox.
      components.add(Box.createVerticalStrut(10));
      components.add(removeNeedlessDependencies);
    }
    return SwingHelper.newLeftAlignedVerticalPanel(components);
  }

  /**
   * Validation is delegated entirely to the sources location controller; a non-null result keeps
   * OK from completing.
   */
  protected ValidationInfo doValidate() {
    return myNodeSourcesLocationController.validate();
  }


  protected JComponent createCenterPanel() {
    return myCenterPanel;
  }

  @Override
  protected void doOKAction() {
    // The dialog closes first; configuration then runs on the event dispatch thread, and any
    // failure is reported in a separate message dialog.
    super.doOKAction();
    ApplicationManager.getApplication().assertIsDispatchThread();
    configureSources();
  }

  @NotNull
  private File fillSourceRootWithNodeCoreModuleFiles() throws IOException {
    // For version "6.9.1" this is <system path>/extLibs/nodejs-v6.9.1-src, so each Node version
    // gets its own directory.
    final File nodeHomeDir = new File(new File(PathManager.getSystemPath(), "extLibs"), "nodejs-v" + myNodeVersion + "-src");
    // add sources
    if (nodeHomeDir.exists() && !nodeHomeDir.isDirectory()) {
      if (!FileUtil.delete(nodeHomeDir)) {
        throw new IOException("Can not delete " + nodeHomeDir.getAbsolutePath());
      }
    }
    // The mkdirs result is ignored because the isDirectory check below covers both a failed
    // creation and a directory that already existed.
    nodeHomeDir.mkdirs();

    if (!nodeHomeDir.isDirectory()) {
      throw new IOException("Can not create " + nodeHomeDir.getAbsolutePath());
    }

    final File sourceRoot = new File(nodeHomeDir, "core-modules-sources");

    NodeCoreModuleFilesSupplier coreModuleFilesSupplier = myNodeSourcesLocationController.getNodeCoreModuleFilesSupplier();

    // Clearing the source root keeps files from an earlier extraction out of the new library.
    ensureDirIsEmpty(sourceRoot);

    final TaskRunner taskRunner = new TaskRunner(myProject, getTitle());
    coreModuleFilesSupplier.fillSourceRootWithCoreModuleSourceFiles(nodeHomeDir, sourceRoot, taskRunner);

    return sourceRoot;
  }

  private void configureSources() {
    try {
      final File sourceRoot = fillSourceRootWithNodeCoreModuleFiles();

      // The interpreter version is recorded only after the source files were filled without an
      // exception.
      NodeSettingsUtil.setConfiguredInterpreterVersion(SemVer.parseFromText(myNodeVersion));
      createNodeCoreLibrary(sourceRoot);

      if (myRemoveNeedlessDependencies != null && myRemoveNeedlessDependencies.isSelected()) {
        myDependencyManager.removeNeedlessUsageScope();
      }
    }
    catch (Exception e) {
      LOG.info("Can't configureSources", e);
      // Only IOException messages are appended; other exceptions, including the RuntimeException
      // from ensureDirIsEmpty, show just the generic text.
      String message = "Can't set up " + myLibraryName;
      if (e instanceof IOException) {
        message += "\n" + e.getMessage();
      }
      Messages.showErrorDialog(myProject, message, getTitle());
    }
  }

  /**
   * Library and mapping changes run inside a write action, and commitChanges is the last step of
   * that action.
   */
  private void createNodeCoreLibrary(@NotNull final File sourceRoot) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
        List<File> jsFiles = listFilesRecursively(sourceRoot);
        List<VirtualFile> vFiles = toVirtualFiles(jsFiles);

        ScriptingLibraryModel libraryModel;
        // An existing library with the same name is removed first, so the new library replaces it.
        libraryModel = libraryManager.getLibraryByName(myLibraryName);
        if (libraryModel != null) {
          libraryManager.removeLibrary(libraryModel);
        }
        libraryModel = libraryManager.
          createLibrary(myLibraryName, VfsUtilCore.toVirtualFileArray(vFiles),
                        VirtualFile.EMPTY_ARRAY, ArrayUtil.EMPTY_STRING_ARRAY,
                        ScriptingLibraryModel.LibraryLevel.GLOBAL, false);
        libraryModel.setFrameworkDescriptor(new ScriptingFrameworkDescriptor("Node.js Core Modules", myNodeVersion));
        LOG.info("Library '" + libraryModel.getName() + "' created.");

        ScriptingLibraryMappings libraryMappings = JSLibraryMappings.getInstance(myProject);
        // In the project association form the library is attached to the project only when
        // requested; otherwise it is mapped to every content root of each selected module.
        if (myModuleScopeSelectorComponent.isProjectAssociationDialog()) {
          if (myModuleScopeSelectorComponent.isProjectAssociationRequested()) {
            libraryMappings.associateWithProject(libraryModel.getName());
            LOG.info("Library '" + libraryModel.getName() + "' have been associated with project");
            NodeGlobalsLibraryProvider.associateWithProject(myProject);
          }
        }
        else {
          for (Module module : myModuleScopeSelectorComponent.getSelectedModules()) {
            ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
            VirtualFile[] roots = moduleRootManager.getContentRoots();
            for (VirtualFile root : roots) {
              libraryMappings.associate(root, libraryModel.getName(), false);
              LOG.info("Library '" + libraryModel.getName() + "' have been associated with " + root);
            }
          }
        }
        libraryManager.commitChanges();
      }
    };
    ApplicationManager.getApplication().runWriteAction(task);
  }

  @NotNull
  private static List<VirtualFile> toVirtualFiles(@NotNull List<File> ioFiles) {
    List<VirtualFile> vFiles = ContainerUtil.newArrayList();
    for (File ioFile : ioFiles) {
      VirtualFile vf = LocalFileSystem.getInstance().findFileByIoFile(ioFile);
      if (vf == null) {
        vf = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(ioFile);
        if (vf == null) {
          LOG.info("Can't find VirtualFile: " + "LocalFileSystem.refreshAndFindFileByIoFile(" + ioFile + ") failed");
        }
      }
      if (vf != null) {
        vFiles.add(vf);
      }
    }
    return vFiles;
  }

  /**
   * Collects only regular files ending in .js, so doc/api .json and .html files in the source root
   * never become library files; returning true lets the traversal visit every file.
   */
  private static List<File> listFilesRecursively(@NotNull final File dir) {
    List<File> result = ContainerUtil.newArrayList();
    FileUtil.processFilesRecursively(dir, new Processor<File>() {
      @Override
      public boolean process(File file) {
        if (file.isFile()) {
          if (file.getName().endsWith(".js")) {
            result.add(file);
          }
        }
        return true;
      }
    });
    return result;
  }

  /**
   * The delete result is ignored; the isDirectory check afterwards catches a failed delete or
   * mkdirs and throws a RuntimeException.
   */
  private static void ensureDirIsEmpty(@NotNull File dir) {
    if (dir.exists()) {
      FileUtil.delete(dir);
    }
    dir.mkdirs();
    if (!dir.isDirectory()) {
      throw new RuntimeException("Can not create " + dir);
    }
  }
}
