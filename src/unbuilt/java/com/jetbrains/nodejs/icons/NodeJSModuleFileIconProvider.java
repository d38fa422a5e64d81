/*
 * Gives JavaScript and TypeScript files that are linked to the Node core library a Node module
 * icon, and returns null for every other element so that other providers decide. Being DumbAware,
 * it is also used while indexing is in progress.
 */
package com.jetbrains.nodejs.icons;

import com.intellij.ide.IconProvider;
import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;

import icons.NodeJSIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class NodeJSModuleFileIconProvider extends IconProvider implements DumbAware {

  @Override
  public Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags) {
    if (element instanceof JSFile) {
      JSFile file = (JSFile)element;
      FileType fileType = file.getFileType();

      Icon icon = null;
      // JavaScript file types are checked first; the TypeScript icon applies only if the type is
      // not a JavaScript one.
      if (DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType)) {
        icon = NodeJSIcons.FileTypes.JavaScriptNodeModule;
      }
      else if (TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(fileType)) {
        icon = NodeJSIcons.FileTypes.TypeScriptNodeModule;
      }
      // The chosen icon is returned only for files associated with the Node core library.
      if (icon != null && NodeJsCoreLibraryManager.isAssociatedWithNodeCoreLibrary(file)) {
        return icon;
      }
    }
    return null;
  }
}
