/*
 * Finds Node.js core-modules libraries, other than one named library, that are still mapped to
 * project files, and can later remove those mappings. The constructor takes a snapshot of the
 * library names under a read action. removeNeedlessUsageScope reuses that snapshot under a write
 * action. Both build a fresh library-name-to-files index with getUsageScopePerLibrary, which
 * requires read access. The names are fixed at construction, so a later call acts on them even if
 * the libraries or mappings have changed since.
 */
package com.jetbrains.nodejs.settings;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.intellij.javascript.nodejs.NodeCoreModulesManager;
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

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NeedlessLibraryDependencyManager {
  private final Project myProject;
  /**
   * Names of the core-modules libraries that had at least one file mapping when this object was
   * built; fixed for the life of the object and possibly empty.
   */
  private final ImmutableList<String> myNeedlessLibraryNames;

  /**
   * When actualLibraryName is null, the equals test below never matches, so no core-modules
   * library is excluded.
   */
  public NeedlessLibraryDependencyManager(@NotNull final Project project, @Nullable final String actualLibraryName) {
    myProject = project;
    final List<ScriptingLibraryModel> models = ContainerUtil.newArrayList();
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override
      public void run() {
        final JSLibraryManager libraryManager = ServiceManager.getService(project, JSLibraryManager.class);
        // Keeps only core-modules libraries and drops the one the caller treats as the current
        // library.
        final List<ScriptingLibraryModel> otherCoreLibraries = ContainerUtil.filter(libraryManager.getAllLibraries(), new Condition<ScriptingLibraryModel>() {
          @Override
          public boolean value(ScriptingLibraryModel libraryModel) {
            if (libraryModel.getName().equals(actualLibraryName)) {
              return false;
            }
            return NodeCoreModulesManager.isCoreModulesLibrary(libraryModel);
          }
        });

        final MultiMap<String, VirtualFile> usageScopePerLibrary = getUsageScopePerLibrary();

        // A library is kept only if some file maps to it, directly or through a compound library.
        // For example, a core library that is defined but mapped nowhere gives an empty collection
        // here and is skipped.
        for (ScriptingLibraryModel libraryModel : otherCoreLibraries) {
          Collection<VirtualFile> files = usageScopePerLibrary.get(libraryModel.getName());
          if (!files.isEmpty()) {
            models.add(libraryModel);
          }
        }
      }
    });

    // Only names are kept, not the models, and the lookup by name is repeated on removal.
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

  /**
   * Removes the file mappings of every name in the snapshot. It runs as a write action, which the
   * platform requires for changing mappings.
   */
  public void removeNeedlessUsageScope() {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        final JSLibraryManager libraryManager = ServiceManager.getService(myProject, JSLibraryManager.class);

        final JSLibraryMappings libraryMappings = ServiceManager.getService(myProject, JSLibraryMappings.class);
        // Scopes are recomputed here rather than reused from the constructor, so only files mapped
        // at the time of the call are disassociated.
        final MultiMap<String, VirtualFile> usageScopePerLibrary = getUsageScopePerLibrary();
        for (String libraryName : myNeedlessLibraryNames) {
          ScriptingLibraryModel libraryModel = libraryManager.getLibraryByName(libraryName);
          // A library removed since construction yields null and is skipped.
          if (libraryModel != null) {
            Collection<VirtualFile> files = usageScopePerLibrary.get(libraryModel.getName());
            for (VirtualFile file : files) {
              libraryMappings.disassociate(file, libraryModel.getName());
            }
          }
        }
      }
    });
  }

  /**
   * Inverts the file-to-library mappings into library name to files. Callers must already hold
   * read access, and both public paths call it inside a read or write action.
   */
  private MultiMap<String, VirtualFile> getUsageScopePerLibrary() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    JSLibraryMappings libraryMappings = ServiceManager.getService(myProject, JSLibraryMappings.class);
    final Map<VirtualFile, ScriptingLibraryModel> allMappings = libraryMappings.getMappings();
    MultiMap<String, VirtualFile> multiMap = MultiMap.create();
    for (Map.Entry<VirtualFile, ScriptingLibraryModel> entry : allMappings.entrySet()) {
      ScriptingLibraryModel libraryModel = entry.getValue();
      List<ScriptingLibraryModel> libraryModels;
      // A compound mapping counts as a use of each of its member libraries. For example, file A
      // mapped to a compound of libraries X and Y is listed under both "X" and "Y".
      if (libraryModel instanceof ScriptingLibraryMappings.CompoundLibrary) {
        ScriptingLibraryMappings.CompoundLibrary compoundLibrary = (ScriptingLibraryMappings.CompoundLibrary)libraryModel;
        libraryModels = ImmutableList.copyOf(compoundLibrary.getLibraries());
      } else {
        libraryModels = Collections.singletonList(libraryModel);
      }
      for (ScriptingLibraryModel model : libraryModels) {
        multiMap.putValue(model.getName(), entry.getKey());
      }
    }
    return multiMap;
  }
}
