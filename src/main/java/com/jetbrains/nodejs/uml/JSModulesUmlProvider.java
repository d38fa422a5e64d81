/*
 * Defines the diagram type with the id "js-modules", whose nodes are JavaScript files. Each getter
 * and the visibility-manager factory return a new manager object on every call, so no state is
 * shared between them. The data model is given this provider, which gives it access to these
 * managers, along with the project, the chosen file and the presentation model.
 */
package com.jetbrains.nodejs.uml;

import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.DiagramNodeContentManager;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.DiagramRelationshipManager;
import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.diagram.DiagramVisibilityManager;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModulesUmlProvider extends DiagramProvider<JSFile> {
  /**
   * Package-private, so other classes in this package can refer to the same id string.
   */
  static final String ID = "js-modules";

  /**
   * The Pattern annotation limits ids to letters, digits, underscores and hyphens, which
   * "js-modules" meets.
   */
  @Override
  @org.intellij.lang.annotations.Pattern("[a-zA-Z0-9_-]*")
  public String getID() {
    return ID;
  }

  @Override
  public DiagramVisibilityManager createVisibilityManager() {
    return new JSModulesUmlVisibilityManager();
  }

  @Override
  public DiagramNodeContentManager getNodeContentManager() {
    return new JsModulesUmlNodeContentManager();
  }

  @Override
  public DiagramElementManager<JSFile> getElementManager() {
    return new JsModulesUmlElementManager();
  }

  @Override
  public DiagramVfsResolver<JSFile> getVfsResolver() {
    return new JsModulesUmlVfsResolver();
  }

  @Override
  public DiagramRelationshipManager<JSFile> getRelationshipManager() {
    return new JsModulesUmlRelationshipManager();
  }

  @Override
  public String getPresentableName() {
    return "JS Modules";
  }

  @Override
  public DiagramDataModel<JSFile> createDataModel(@NotNull Project project,
                                                  @Nullable JSFile element,
                                                  @Nullable VirtualFile file,
                                                  DiagramPresentationModel presentationModel) {
    // The VirtualFile argument is not passed on, so only the JSFile element, which may be null,
    // seeds the model.
    return new JsModulesUmlDataModel(project, element, presentationModel, this);
  }
}
