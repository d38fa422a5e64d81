// Stands in for the host IDE's API: package.json files and their properties.
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.PackageJsonField;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

public final class PackageJsonUtil {
  public static final String FILE_NAME = PackageJsonData.FILE_NAME;

  private PackageJsonUtil() {
  }

  /** The package.json in the file's folder or the nearest folder above. */
  public static VirtualFile findUpPackageJson(VirtualFile file) {
    for (VirtualFile dir = file.isDirectory() ? file : file.getParent(); dir != null; dir = dir.getParent()) {
      VirtualFile packageJson = findChildPackageJsonFile(dir);
      if (packageJson != null) {
        return packageJson;
      }
    }
    return null;
  }

  public static VirtualFile findChildPackageJsonFile(VirtualFile dir) {
    VirtualFile child = dir.findChild(FILE_NAME);
    return child != null && !child.isDirectory() ? child : null;
  }

  /**
   * Here any element inside a package.json counts, whereas the host's method answers true only for
   * the package.json file itself.
   */
  public static boolean isPackageJsonFile(PsiElement element) {
    return getContainingPackageJsonFile(element) != null;
  }

  public static boolean isInsidePackageJsonFile(PsiElement element) {
    return isPackageJsonFile(element);
  }

  public static JsonFile getContainingPackageJsonFile(PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file instanceof JsonFile jsonFile && FILE_NAME.equals(file.getName()) ? jsonFile : null;
  }

  /** The property the element is, or lies in. */
  public static JsonProperty findContainingProperty(PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, JsonProperty.class, false);
  }

  public static boolean isTopLevelProperty(JsonProperty property) {
    PsiElement object = property.getParent();
    return object instanceof JsonObject && object.getParent() instanceof JsonFile;
  }

  /** A property naming a package in one of the top-level dependency fields. */
  public static boolean isPackageDependencyProperty(JsonProperty property) {
    PsiElement object = property.getParent();
    if (object instanceof JsonObject && object.getParent() instanceof JsonProperty field && isTopLevelProperty(field)) {
      for (PackageJsonField dependencies : PackageJsonField.values()) {
        if (dependencies.getName().equals(field.getName())) {
          return true;
        }
      }
    }
    return false;
  }
}
