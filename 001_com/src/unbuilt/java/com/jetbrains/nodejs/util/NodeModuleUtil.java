/*
 * Decides whether a PSI file is a plain JavaScript file that the project's "Node.js Core Modules"
 * library applies to. isModuleFile filters by PSI type and file type, then hands the project and
 * virtual file to dependsOnNodeJSCore, which checks the library mappings.
 */
package com.jetbrains.nodejs.util;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class NodeModuleUtil {

    public static boolean isModuleFile(PsiFile file) {
        // Both checks must pass, so a JSFile whose file type is not plain JavaScript returns false
        // without consulting the library mappings.
        if (file instanceof JSFile && file.getFileType() == JavaScriptSupportLoader.JAVASCRIPT) {
            return dependsOnNodeJSCore(file.getProject(), file.getVirtualFile());
        }
        return false;
    }

    private static boolean dependsOnNodeJSCore(@NotNull Project project, VirtualFile srcFile) {
        JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
        ScriptingLibraryMappings mappings = JSLibraryMappings.getInstance(project);

        ScriptingLibraryModel libModel = libraryManager.findLibraryByFramework("Node.js Core Modules");
        // Without a library registered under that framework name, no file counts as a module file.
        if (libModel == null) {
            return false;
        }

        Set<VirtualFile> files = libModel.getSourceFiles();
        // Only the first source file of the library is checked against the mappings; an empty
        // source set yields false.
        if (files.size() > 0) {
            VirtualFile nodeFile = files.iterator().next();
            return mappings.isApplicable(nodeFile, srcFile);
        }
        return false;
    }
}
