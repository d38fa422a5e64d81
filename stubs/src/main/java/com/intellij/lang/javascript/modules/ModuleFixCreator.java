// Stands in for the host IDE's API: what an import fix imports: the name it defines, the module's path and kind, and the members it reaches through.
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.SmartPsiElementPointer;

public final class ModuleFixCreator {
  private ModuleFixCreator() {
  }

  public enum ModuleType {
    nodejs, es6
  }

  public static class FixDescriptor {
    private final String myName;
    private final String myPath;
    private final boolean myCoreModule;
    private final ModuleType myModuleType;
    private SmartPsiElementPointer<JSReferenceExpression> myTailElement;
    private String[] myTail;

    public FixDescriptor(String name, String path, boolean coreModule, ModuleType moduleType) {
      myName = name;
      myPath = path;
      myCoreModule = coreModule;
      myModuleType = moduleType;
    }

    public FixDescriptor(FixDescriptor descriptor) {
      this(descriptor.myName, descriptor.myPath, descriptor.myCoreModule, descriptor.myModuleType);
      myTailElement = descriptor.myTailElement;
      myTail = descriptor.myTail;
    }

    public FixDescriptor withTail(SmartPsiElementPointer<JSReferenceExpression> tailElement, String[] tail) {
      myTailElement = tailElement;
      myTail = tail;
      return this;
    }

    public String getName() {
      return myName;
    }

    public String getPath() {
      return myPath;
    }

    public boolean isCoreModule() {
      return myCoreModule;
    }

    public ModuleType getModuleType() {
      return myModuleType;
    }

    public String[] getTail() {
      return myTail;
    }
  }
}
