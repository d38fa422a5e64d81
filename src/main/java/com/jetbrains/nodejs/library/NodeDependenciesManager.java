/*
 * Finds module content roots that hold both a package.json file and a node_modules directory not
 * yet indexed as library content, and offers through a balloon to turn them into JavaScript
 * libraries. showNotificationIfNeeded gathers ModuleWithNode entries under a read action, then
 * shows the balloon on the UI thread. Clicking its link calls createLibrary, which builds one
 * project-level library per module and maps it to that module's content roots in a write action.
 * addModuleSources later adds a folder to such a library, found again by the same per-module name,
 * and does nothing if none exists.
 */
package com.jetbrains.nodejs.library;

import com.google.common.collect.Sets;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.List;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Detects <code>node_modules</code> folders next to <code>package.json</code> in module content roots
 * and offers to create JavaScript libraries for them.
 */
public class NodeDependenciesManager {
  /**
   * One balloon group per project service instance; every notification from this class goes
   * through it.
   */
  private final NotificationGroup myGroup;
  private final Project myProject;
  /**
   * Only used as the label in the notification text; the libraries actually created are named per
   * module, e.g. "Node.js Dependencies for web" for a module called web.
   */
  private static final String NODE_MODULES_LIBRARY_NAME = "Node.js Dependencies";

  @NotNull
  public static NodeDependenciesManager getInstance(@NotNull Project project) {
    final NodeDependenciesManager manager = ServiceManager.getService(project, NodeDependenciesManager.class);
    return manager;
  }

  public NodeDependenciesManager(@NotNull Project project) {
    myGroup = new NotificationGroup("Node.js Project Detector", NotificationDisplayType.BALLOON, true, null);
    myProject = project;
  }

  /**
   * Detection runs on the caller's thread; only displaying the balloon is moved to the UI thread,
   * and no balloon appears when no module qualifies.
   */
  public void showNotificationIfNeeded() {
    final List<ModuleWithNode> modulesWithNode = collectModulesWithNode();
    if (!modulesWithNode.isEmpty()) {
      // Runs the display at once when already on the UI thread, otherwise queues it; the list is
      // captured so the click handler later acts on exactly the modules detected here.
      UIUtil.invokeLaterIfNeeded(new Runnable() {
        @Override
        public void run() {
          showNotification(modulesWithNode);
        }
      });
    }
  }

  @NotNull
  private List<ModuleWithNode> collectModulesWithNode() {
    final List<ModuleWithNode> moduleWithNodes = ContainerUtil.newArrayList();
    // Module and file index data are read under a read action, and results are written into the
    // outer list from inside it.
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override
      public void run() {
        final Module[] modules = ModuleManager.getInstance(myProject).getModules();
        ProjectFileIndex fileIndex = ProjectRootManager.getInstance(myProject).getFileIndex();
        for (Module module : modules) {
          final ModuleWithNode moduleWithNode = new ModuleWithNode(module, fileIndex);
          // Modules whose roots were all skipped, for example because node_modules is already
          // library source or classes, are left out of the notification.
          if (moduleWithNode.getNodeModulesRoots().size() > 0) {
            moduleWithNodes.add(moduleWithNode);
          }
        }
      }
    });
    return moduleWithNodes;
  }

  private void showNotification(@NotNull final List<ModuleWithNode> modulesWithNode) {
    Notification notification = myGroup.createNotification(
     "Node.js project detected",
     "To separate your sources from the dependencies, " +
     createHref(Action.CREATE_LIBRARY) + " \"" + NODE_MODULES_LIBRARY_NAME + "\" JavaScript library from <code>node_modules</code> folder",
     NotificationType.INFORMATION,
     new NotificationListener.Adapter() {
       public void hyperlinkActivated(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
         // The link text from createHref puts the enum name in the href, e.g. "<a
         // href='CREATE_LIBRARY'>create</a>", and the event description carries that href back for
         // matching.
         if (Action.CREATE_LIBRARY.name().equals(event.getDescription())) {
           createLibrary(myProject, modulesWithNode);
           notification.hideBalloon();
         }
         else if (Action.DISMISS.name().equals(event.getDescription())) {
           notification.hideBalloon();
         }
       }
     });
    notification.notify(myProject);
  }

  /**
   * Builds an HTML anchor whose href is the action's enum name and whose visible text depends on
   * the action.
   */
  @NotNull
  private static String createHref(@NotNull Action action) {
    final StringBuilder href = new StringBuilder("<a href='").append(action.name()).append("'>");

    if (action == Action.CREATE_LIBRARY) {
      href.append("create");
    } else if (action == Action.DISMISS) {
      href.append("Dismiss");
    }
    href.append("</a>");
    return href.toString();
  }

  /**
   * For each detected module, the library's source files are the node_modules directories of all
   * its qualifying roots, with no other files or URLs, at project level.
   */
  private static void createLibrary(@NotNull final Project project, @NotNull final List<ModuleWithNode> detectedModules) {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        for (final ModuleWithNode detectedModule : detectedModules) {
          final Module module = detectedModule.getModule();
          JSLibraryManager jsLibraryManager = JSLibraryManager.getInstance(project);

          List<VirtualFile> sourceFiles = ContainerUtil.newArrayList();
          for (NodeModulesRoot detectedRoot : detectedModule.getNodeModulesRoots()) {
            sourceFiles.add(detectedRoot.getNodeModulesDir());
          }

          ScriptingLibraryModel libraryModel = jsLibraryManager.createLibrary("Node.js Dependencies for " + module.getName(),
                                                                              VfsUtilCore.toVirtualFileArray(sourceFiles),
                                                                              VirtualFile.EMPTY_ARRAY, ArrayUtil.EMPTY_STRING_ARRAY,
                                                                              ScriptingLibraryModel.LibraryLevel.PROJECT, false);

          ScriptingLibraryMappings libraryMappings = jsLibraryManager.getLibraryMappings();
          for (NodeModulesRoot detectedRoot : detectedModule.getNodeModulesRoots()) {
            // Each content root, not its node_modules folder, is mapped to the new library,
            // passing false for the last flag.
            libraryMappings.associate(detectedRoot.getContentRoot(), libraryModel.getName(), false);
          }
          // Changes are committed once per module, inside the loop, after both the library and its
          // mappings are set.
          jsLibraryManager.commitChanges();
        }
      }
    });
  }

  /**
   * Extends the library built by createLibrary for the module owning containingFile with one more
   * source folder.
   */
  public void addModuleSources(@NotNull final VirtualFile containingFile, @NotNull final VirtualFile modulesSource) {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        ProjectFileIndex fileIndex = ProjectRootManager.getInstance(myProject).getFileIndex();
        Module module = fileIndex.getModuleForFile(containingFile);
        // Files outside any module are ignored.
        if (module == null) {
          return;
        }

        JSLibraryManager jsLibraryManager = JSLibraryManager.getInstance(myProject);
        String name = "Node.js Dependencies for " + module.getName();
        ScriptingLibraryModel libraryModel = jsLibraryManager.getLibraryByName(name);
        // If the library was never created for this module, for example because the notification
        // link was not clicked, nothing changes.
        if (libraryModel == null) {
          return;
        }

        Set<VirtualFile> oldSourceFiles = libraryModel.getSourceFiles();
        // The current sources are copied into a fresh set, which also absorbs a folder that is
        // already present, before the whole set is written back.
        Set<VirtualFile> newSourceFiles = Sets.newHashSet(oldSourceFiles);
        newSourceFiles.add(modulesSource);
        libraryModel.setSourceFiles(VfsUtilCore.toVirtualFileArray(newSourceFiles));
        jsLibraryManager.commitChanges();
      }
    });
  }

  /**
   * The enum names double as href values in the notification links.
   */
  private enum Action {
    CREATE_LIBRARY,
    DISMISS
  }

  /**
   * Holds one module and the content roots that qualified during construction; the list is filled
   * once there and never changed afterwards.
   */
  private static class ModuleWithNode {
    @NotNull private final Module myModule;
    @NotNull private final List<NodeModulesRoot> myNodeModulesRoots = ContainerUtil.newArrayList();

    private ModuleWithNode(@NotNull Module module, @NotNull ProjectFileIndex fileIndex) {
      myModule = module;

      for (VirtualFile contentRoot : ModuleRootManager.getInstance(module).getContentRoots()) {
        VirtualFile nodeModulesDir = contentRoot.findChild("node_modules"); // isValid, isDirectory
        VirtualFile packageJsonFile = contentRoot.findChild("package.json"); // isValid, !isDirectory

        // Only the direct children of each content root are checked, so nested package folders are
        // not found; both entries must exist, be valid and be of the right kind.
        boolean isNodeJsRoot = nodeModulesDir != null && nodeModulesDir.isValid() && nodeModulesDir.isDirectory() &&
                          packageJsonFile != null && packageJsonFile.isValid() && !packageJsonFile.isDirectory();

        if (isNodeJsRoot) {
          // Roots whose node_modules already lies in library source or library classes are
          // skipped, so they are not offered again.
          boolean alreadyAdded = fileIndex.isInLibrarySource(nodeModulesDir) ||
                                 fileIndex.isInLibraryClasses(nodeModulesDir);
          if (!alreadyAdded) {
            myNodeModulesRoots.add(new NodeModulesRoot(contentRoot, nodeModulesDir));
          }
        }
      }
    }

    @NotNull
    public Module getModule() {
      return myModule;
    }

    @NotNull
    public List<NodeModulesRoot> getNodeModulesRoots() {
      return myNodeModulesRoots;
    }
  }

  /**
   * Pairs a qualifying content root with its node_modules child: the folder becomes the library
   * source, while the root is what the library is mapped to.
   */
  private static class NodeModulesRoot {
    @NotNull private final VirtualFile myContentRoot;
    @NotNull private final VirtualFile myNodeModulesDir;

    private NodeModulesRoot(@NotNull VirtualFile root, @NotNull VirtualFile nodeModulesDir) {
      myContentRoot = root;
      myNodeModulesDir = nodeModulesDir;
    }

    @NotNull
    public VirtualFile getNodeModulesDir() {
      return myNodeModulesDir;
    }

    @NotNull
    public VirtualFile getContentRoot() {
      return myContentRoot;
    }
  }
}
