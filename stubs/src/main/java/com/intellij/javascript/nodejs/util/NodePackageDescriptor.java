// Stands in for the host IDE's API: a node package by name, and where it is installed for a file.
package com.intellij.javascript.nodejs.util;

import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class NodePackageDescriptor {
  private final String myName;

  public NodePackageDescriptor(String name) {
    myName = name;
  }

  /** The package installed in the node_modules of the context's folder or those above it (the project folder when no context is given). */
  public List<NodePackage> listAvailable(Project project, NodeJsInterpreter interpreter, VirtualFile contextFile, boolean withGlobal,
                                         boolean withInstalledOnly) {
    List<CompletionModuleInfo> modules = new ArrayList<>();
    VirtualFile context = contextFile != null ? contextFile : project.getBaseDir();
    NodeModuleSearchUtil.findModulesWithName(modules, myName, context.isDirectory() ? context : context.getParent(), null, withGlobal);
    return modules.stream().map(module -> new NodePackage(FileUtil.toSystemDependentName(module.getVirtualFile().getPath()))).toList();
  }
}
