/*
 * Finds the core modules libraries, other than the chosen one, that are still mapped to some
 * files, and can remove those mappings. The constructor works out the library names once, under a
 * read action, and keeps them. removeNeedlessUsageScope later unmaps each named library from every
 * file it is mapped to at that moment, under a write action. Both rely on getUsageScopePerLibrary,
 * which turns the project's file-to-library mappings into library-name-to-files.
 */
package com.jetbrains.nodejs.settings;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NeedlessLibraryDependencyManager {
  private final Project myProject;
  private final ImmutableList<String> myNeedlessLibraryNames;

  public NeedlessLibraryDependencyManager(@NotNull final Project project, @Nullable final String actualLibraryName) {
    myProject = project;
    // Filled inside the read action; runReadAction runs the task before returning, so the list is
    // complete by the time the names are copied below.
    final List<ScriptingLibraryModel> models = ContainerUtil.newArrayList();
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override
      public void run() {
        final JSLibraryManager libraryManager = ServiceManager.getService(project, JSLibraryManager.class);
        // core modules libraries other than the actual one
        List<ScriptingLibraryModel> otherCoreLibraries =
          ContainerUtil.filter(libraryManager.getAllLibraries(), new Condition<ScriptingLibraryModel>() {
            @Override
            public boolean value(ScriptingLibraryModel libraryModel) {
              // With a null actualLibraryName this test is never true, so every core modules
              // library is a candidate.
              if (libraryModel.getName().equals(actualLibraryName)) {
                return false;
              }
              return NodeCoreModulesManager.isCoreModulesLibrary(libraryModel);
            }
          });
        final MultiMap<String, VirtualFile> usageScopePerLibrary = getUsageScopePerLibrary();
        for (ScriptingLibraryModel libraryModel : otherCoreLibraries) {
          final Collection<VirtualFile> files = usageScopePerLibrary.get(libraryModel.getName());
          // Only libraries mapped to at least one file count as needless; a library with no
          // mapping has nothing to remove.
          if (!files.isEmpty()) {
            models.add(libraryModel);
          }
        }
      }
    });
    // The names are fixed here, so later changes to libraries or mappings do not change which
    // libraries removeNeedlessUsageScope handles.
    myNeedlessLibraryNames = ImmutableList.copyOf(Iterables.transform(models, new Function<ScriptingLibraryModel, String>() {
      @Override
      public String apply(ScriptingLibraryModel libraryModel) {
        return libraryModel.getName();
      }
    }));
  }

  @NotNull
  public ImmutableList<String> getNeedlessLibraryNames() {
    return myNeedlessLibraryNames;
  }

  public void removeNeedlessUsageScope() {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        final JSLibraryManager libraryManager = ServiceManager.getService(myProject, JSLibraryManager.class);
        final JSLibraryMappings libraryMappings = ServiceManager.getService(myProject, JSLibraryMappings.class);
        final MultiMap<String, VirtualFile> usageScopePerLibrary = getUsageScopePerLibrary();
        // Each library is looked up again by name; one that no longer exists gives null and is
        // skipped.
        for (String libraryName : myNeedlessLibraryNames) {
          final ScriptingLibraryModel libraryModel = libraryManager.getLibraryByName(libraryName);
          if (libraryModel != null) {
            // Uses the mappings as they are now, not as they were in the constructor, so files
            // mapped since then are unmapped too.
            final Collection<VirtualFile> files = usageScopePerLibrary.get(libraryModel.getName());
            for (VirtualFile file : files) {
              libraryMappings.disassociate(file, libraryModel.getName());
            }
          }
        }
      }
    });
  }

  private MultiMap<String, VirtualFile> getUsageScopePerLibrary() {
    // Callers must hold read access; the constructor's read action and the write action in
    // removeNeedlessUsageScope both provide it.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final JSLibraryMappings libraryMappings = ServiceManager.getService(myProject, JSLibraryMappings.class);
    Map<VirtualFile, ScriptingLibraryModel> allMappings = libraryMappings.getMappings();
    MultiMap<String, VirtualFile> multiMap = MultiMap.create();
    for (Map.Entry<VirtualFile, ScriptingLibraryModel> entry : allMappings.entrySet()) {
      ScriptingLibraryModel libraryModel = entry.getValue();
      List<ScriptingLibraryModel> libraryModels;
      // a compound library is expanded into its member libraries
      if (libraryModel instanceof ScriptingLibraryMappings.CompoundLibrary) {
        final ScriptingLibraryMappings.CompoundLibrary compoundLibrary = (ScriptingLibraryMappings.CompoundLibrary)libraryModel;
        libraryModels = ImmutableList.copyOf(compoundLibrary.getLibraries());
      }
      else {
        // Example: a.js mapped to a compound of libraries X and Y and b.js mapped to X alone give
        // X to [a.js, b.js] and Y to [a.js].
        libraryModels = Collections.singletonList(libraryModel);
      }
      for (ScriptingLibraryModel model : libraryModels) {
        multiMap.putValue(model.getName(), entry.getKey());
      }
    }
    return multiMap;
  }
}
