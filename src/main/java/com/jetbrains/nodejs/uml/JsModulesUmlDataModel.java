/*
 * Builds a module dependency diagram from a set of starting files. Nodes are kept one per file, in
 * the order they were first added, and are never removed; refreshDataModel throws away every edge
 * and rebuilds them by walking outward from the known files, so each file it reaches becomes a
 * node and is walked in turn.
 */
package com.jetbrains.nodejs.uml;

import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramEdgeBase;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The modules diagram: the files it was given and the files they require, and theirs in turn, as nodes; each
 * require() as an edge from the requiring file to the required one.
 */
public class JsModulesUmlDataModel extends DiagramDataModel<JSFile> {
  /**
   * Insertion-ordered, so getNodes lists modules in the order they were first added.
   */
  private final Map<JSFile, JsModuleUmlNode> myNodes = new LinkedHashMap<>();
  private final List<DiagramEdge<JSFile>> myEdges = new ArrayList<>();

  public JsModulesUmlDataModel(@NotNull Project project, @Nullable JSFile element, DiagramPresentationModel presentationModel,
                               @NotNull JSModulesUmlProvider provider) {
    super(project, provider);
    if (element != null) {
      addElement(element);
    }
  }

  @Override
  public Collection<JsModuleUmlNode> getNodes() {
    return new ArrayList<>(myNodes.values());
  }

  @Override
  public Collection<DiagramEdge<JSFile>> getEdges() {
    return new ArrayList<>(myEdges);
  }

  @Override
  public String getNodeName(DiagramNode<JSFile> node) {
    return JsModuleUmlUtil.getModuleName(node.getIdentifyingElement());
  }

  @Override
  public JsModuleUmlNode addElement(JSFile element) {
    // Hands back the existing node when the file is already present, so adding a file twice still
    // leaves one node.
    return myNodes.computeIfAbsent(element, file -> new JsModuleUmlNode(file, getProvider()));
  }

  @Override
  public void refreshDataModel() {
    myEdges.clear();
    // The queue starts with every known file. A file is queued only when it is first seen, so
    // cycles end: if A requires B and B requires A, polling A adds edge A→B and queues B, then
    // polling B adds B→A and queues nothing.
    Deque<JSFile> files = new ArrayDeque<>(myNodes.keySet());
    while (!files.isEmpty()) {
      JSFile file = files.poll();
      for (JSFile dependency : JsModuleUmlUtil.findDependencies(file)) {
        // This check must run before addElement below, because that call makes the dependency
        // known.
        if (!myNodes.containsKey(dependency)) {
          files.add(dependency);
        }
        myEdges.add(new DiagramEdgeBase<>(myNodes.get(file), addElement(dependency), DiagramRelationshipInfo.DEPENDENCY));
      }
    }
  }
}
