/*
 * Gives JavaScript and TypeScript files that belong to the Node.js core library a Node module icon
 * of their kind. Any other element, other file type, or file not associated with that library gets
 * null, which leaves the icon to other providers.
 */
package com.jetbrains.nodejs.icons;

import com.intellij.ide.IconProvider;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;

import icons.NodeJSIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class NodeJSModuleFileIconProvider extends IconProvider {
    @Override
    public Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags) {
        if (element instanceof JSFile) {
            final JSFile file = (JSFile) element;

            final FileType fileType = file.getFileType();

            final Icon icon;

            // The file type picks the icon; a type in neither set leaves it null, so the
            // core-library check below is skipped.
            if (DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType)) {
                icon = NodeJSIcons.FileTypes.JavaScriptNodeModule;
            } else if (TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(fileType)) {
                icon = NodeJSIcons.FileTypes.TypeScriptNodeModule;
            } else {
                icon = null;
            }

            if (icon != null && NodeCoreModulesManager.isAssociatedWithNodeCoreLibrary(file)) return icon;
        }

        return null;
    }
}
