/*
 * Heap-snapshot view action that jumps from a selected object node to JavaScript declarations
 * whose name matches it. update enables it only when there is a project, the selected node is of
 * object type, and the node is not flagged unreachable. actionPerformed repeats those checks,
 * commits pending documents, then queries the JavaScript index with either the selected property
 * link's name or the node's own name. No match gives an info notification, one match navigates at
 * once, and several go to a chooser.
 */
package com.jetbrains.nodejs.run.profile.heap.view.actions;

import com.intellij.icons.AllIcons;
import com.intellij.idea.ActionsBundle;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.util.Consumer;
import com.jetbrains.nodejs.run.profile.V8Utils;
import com.jetbrains.nodejs.run.profile.heap.V8CachingReader;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapEdge;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapEntry;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapGraphEdgeType;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapNodeType;
import com.jetbrains.nodejs.run.profile.settings.NodeProfilingSettings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GoToSourceAction extends AnAction {
  /**
   * Resolves edge ids into edge objects and name ids into strings from the loaded snapshot.
   */
  @NotNull private final V8CachingReader myReader;
  @NotNull private final Component myComponent;

  public GoToSourceAction(@NotNull V8CachingReader reader, @NotNull Component component) {
    // Reuses the platform Edit Source text, description and icon, with underscores stripped from
    // the text.
    super(ActionsBundle.actionText("EditSource").replace("_", ""), ActionsBundle.actionDescription("EditSource"), AllIcons.Actions.EditSource);
    myReader = reader;
    myComponent = component;
  }

  @Override
  public void update(AnActionEvent e) {
    Project project = PlatformDataKeys.PROJECT.getData(e.getDataContext());
    V8HeapEntry entry = MarkUnmarkAction.SELECTED_NODE.getData(e.getDataContext());
    // Boolean.TRUE.equals treats an absent flag (null) the same as reachable.
    boolean unreachable = Boolean.TRUE.equals(MarkUnmarkAction.UNREACHABLE_NODE.getData(e.getDataContext()));
    e.getPresentation().setEnabled(project != null && entry != null && entry.getType().equals(V8HeapNodeType.kObject) && !unreachable);
  }

  public void actionPerformed(AnActionEvent e) {
    Project project = PlatformDataKeys.PROJECT.getData(e.getDataContext());
    if (project == null) return;
    V8HeapEntry entry = MarkUnmarkAction.SELECTED_NODE.getData(e.getDataContext());
    if (entry == null) return;
    // The enablement checks are repeated because actionPerformed does not rely on update having
    // run with the same context.
    boolean unreachable = Boolean.TRUE.equals(MarkUnmarkAction.UNREACHABLE_NODE.getData(e.getDataContext()));
    if (unreachable) return;
    // Null when no link is selected, which makes the lookup use the node name.
    Long edgeId = MarkUnmarkAction.SELECTED_LINK.getData(e.getDataContext());
    // Committing first lets the index lookup see edits that are so far only in open editors.
    PsiDocumentManager.getInstance(project).commitAllDocuments();

    if (entry.getType().equals(V8HeapNodeType.kObject)) {
      final JavaScriptIndex index = JavaScriptIndex.getInstance(project);
      // Edges of any type other than property fall back to the node name.
      V8HeapEdge edge = edgeId == null ? null : myReader.getEdge(edgeId);
      // a selected property link is looked up by the property name, otherwise by the node name
      NavigationItem[] items = edge != null && V8HeapGraphEdgeType.kProperty.equals(edge.getType())
                               ? index.getSymbolsByName(myReader.getString(edge.getNameId()), true)
                               : index.getSymbolsByName(myReader.getString(entry.getNameId()), true);
      if (items.length == 0) {
        NodeProfilingSettings.HEAP_NOTIFICATION_GROUP.createNotification("Cannot find declaration to go to", MessageType.INFO).notify(project);
      }
      else if (items.length == 1) {
        items[0].navigate(true);
      }
      else {
        // NavigationItem is a Navigatable, so each item is added as is to build the list type the
        // chooser takes.
        List<Navigatable> list = new ArrayList<Navigatable>(items.length);
        for (NavigationItem item : items) {
          list.add(item);
        }
        V8Utils.selectAndNavigate(e, list, new Consumer<Navigatable>() {
          @Override
          public void consume(Navigatable navigatable) {
            navigatable.navigate(true);
          }
        }, null);
      }
    }
  }
}
