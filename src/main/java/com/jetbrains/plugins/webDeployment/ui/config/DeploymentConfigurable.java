/*
 * Settings page for listing, adding, copying, renaming, deleting and editing deployment servers,
 * where each server is edited in a tabbed form whose tabs come from
 * DeploymentConfigurableTabProvider extensions. The constructor gives each provider its own
 * SharedDataHolder, and that holder is handed back to the same provider on every callback (copy,
 * equality, tab creation, reset, apply, create, delete, actions), so provider state lives as long
 * as this page. createComponent lazily builds the list editor over the servers from
 * WebServersConfigManager, wrapped as SettingsDeployable objects. isModified, reset and apply
 * dereference myEditor, so createComponent must run first. Applying saves the servers, lets
 * providers apply, and publishes DEPLOYMENT_CONFIG, which this page itself listens to and answers
 * with reset.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.NamedConfigurable;
import com.intellij.openapi.ui.NamedItemsListEditor;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.util.Cloner;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteMappingsListener;
import com.intellij.util.SmartList;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.AddServerDialog;
import com.jetbrains.plugins.webDeployment.ui.PublishOptionsConfigurable;

import gnu.trove.Equality;
import gnu.trove.THashMap;

import java.awt.event.KeyEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeploymentConfigurable implements SearchableConfigurable, Configurable.Composite, Configurable.NoMargin, Configurable.NoScroll, Disposable {
  private static final Logger LOG = Logger.getInstance(DeploymentConfigurable.class);
  /**
   * Key in the application-wide PropertiesComponent; it is only set to true, when the user
   * confirms a delete with the "don't ask" box ticked, and nothing here clears it.
   */
  private static final String DELETE_SERVERS_SILENTLY_KEY = "webDeployment.deleteServersSilently";
  private final Project myProject;
  /**
   * Last selected tab, shared by every server form so switching servers keeps the same tab; -1
   * means no tab chosen yet, and creating a server forces 0.
   */
  private int myTabIndex = -1;
  private final DeploymentConfigurableTabProvider[] myProviders;
  /**
   * One holder per provider, filled in the constructor and made unmodifiable, so the set of
   * providers is fixed for this page's lifetime.
   */
  private final Map<DeploymentConfigurableTabProvider, SharedDataHolder> mySharedDataHolders;
  private MyNamedItemsListEditor myEditor;
  private Configurable[] myChildren;
  /**
   * Lets reset select the project's default server only the first time after the UI is built;
   * disposeUIResources sets it back to true.
   */
  private boolean myIsFirstReset = true;


  /**
   * The project may be null; then nodes sort by name only, no child options page is created, and
   * reset skips default-server selection.
   */
  public DeploymentConfigurable(@Nullable final Project project) {
    myProject = project;
    myProviders = DeploymentConfigurableTabProvider.EP_NAME.getExtensions();
    final Map<DeploymentConfigurableTabProvider, SharedDataHolder> map = new THashMap<>(myProviders.length);
    for (DeploymentConfigurableTabProvider provider : myProviders) {
      map.put(provider, new SharedDataHolder());
    }
    mySharedDataHolders = Collections.unmodifiableMap(map);
  }

  private SharedDataHolder getHolder(final DeploymentConfigurableTabProvider provider) {
    return mySharedDataHolders.get(provider);
  }

  private void createEditor() {
    // cloneOf makes the editor's working copies; after item.clone() each provider copies its own
    // per-server data into the clone through its holder.
    final Cloner<SettingsDeployable> cloner = new Cloner<SettingsDeployable>() {
      @Override
      public SettingsDeployable cloneOf(final SettingsDeployable item) {
        final SettingsDeployable clone = item.clone();
        for (final DeploymentConfigurableTabProvider provider : myProviders) {
          provider.copyData(myProject, item, clone, getHolder(provider));
        }
        return clone;
      }

      @Override
      public SettingsDeployable copyOf(final SettingsDeployable item) {
        // Copy action: the clone gets a fresh id so it is a separate server, then the original's
        // form applies its unsaved edits to the copy, so the copy matches what is on screen. A
        // ConfigurationException is only logged and the copy is still returned.
        final SettingsDeployable copy = cloneOf(item);
        copy.setId(WebServerConfig.getNextId());
        final DeploymentConfigurableForm f = (DeploymentConfigurableForm)myEditor.getItemConfigurable(item);
        LOG.assertTrue(f != null);
        try {
          f.applyTo(copy);
        } catch (ConfigurationException e) {
          LOG.error(e);
        }
        return copy;
      }
    };
    // Decides whether a working copy differs from the saved item: names are compared first, then
    // each provider's data; the id is not compared.
    final Equality<SettingsDeployable> comparer = new Equality<SettingsDeployable>() {
      @Override
      public boolean equals(final SettingsDeployable o1, final SettingsDeployable o2) {
        if (!Comparing.equal(o1.getName(), o2.getName())) {
          return false;
        }
        for (DeploymentConfigurableTabProvider provider : myProviders) {
          if (!provider.dataIsEqual(myProject, o1, o2, getHolder(provider))) {
            return false;
          }
        }
        return true;
      }
    };
    myEditor = new MyNamedItemsListEditor(cloner, comparer, new NodeComparator(myProject), new WebServerConfigNamer());
    myEditor.setShowIcons(true);
  }

  @Nls
  @Override
  public String getDisplayName() {
    return WDBundle.message("deployment.configurable.name");
  }

  /**
   * Opens the settings dialog on a new instance of this page. In the callback a new server is
   * registered through onItemCreated and a synthetic Space key press is sent to the toolbar; then
   * the given server, or else the project's default server, is selected, and tabIndex, unless -1,
   * picks the tab of its form.
   */
  public static void show(final @Nullable WebServerConfig server,
                          final boolean newServer,
                          final @Nullable Project project,
                          final int tabIndex) {

    final DeploymentConfigurable configurable = new DeploymentConfigurable(project);
    final SettingsDeployable settingsDeployable = SettingsDeployable.create(server);

    ShowSettingsUtil.getInstance().editConfigurable(project, configurable, () -> {
      if (newServer) {
        configurable.myEditor.onItemCreated(settingsDeployable);
        configurable.myEditor.getToolbar().dispatchEvent(
          new KeyEvent(configurable.myEditor.getToolbar(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                       0/*no modifiers*/, KeyEvent.VK_SPACE, ' '));
      }
      SettingsDeployable selection = settingsDeployable;
      if (selection == null && project != null) {
        final WebServerConfig defaultServer = PublishConfig.getInstance(project).findDefaultServer();
        selection = SettingsDeployable.create(defaultServer);
      }
      if (selection != null) {
        configurable.myEditor.selectItem(selection);
        final SettingsDeployable selectedItem = configurable.myEditor.getSelectedItem();
        if (tabIndex != -1 && selectedItem != null) {
          final DeploymentConfigurableForm f = (DeploymentConfigurableForm)configurable.myEditor.getItemConfigurable(selectedItem);
          LOG.assertTrue(f != null);
          f.setSelectedTabIndex(tabIndex);
        }
      }
    });
  }

  
  @NotNull
  @Override
  public String getId() {
    return "web.server";
  }
  
  @Override
  public String getHelpTopic() {
    return "reference.settings.deployment";
  }

  @Override
  public JComponent createComponent() {
    if (myEditor == null) {
      // connect(this) ties the subscription to this Disposable, so Disposer.dispose(this) in
      // disposeUIResources ends it; guarding on a null editor keeps a second createComponent call
      // from subscribing twice.
      final MessageBusConnection connection = ApplicationManager.getApplication().getMessageBus().connect(this);
      connection.subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, new DeploymentConfigChangeListener() {
        @Override
        public void deploymentConfigChanged() {
          // Reloads from saved configuration whenever any publisher signals a change, this page's
          // own apply included.
          DeploymentConfigurable.this.reset();
        }
      });

      createEditor();
    }
    return myEditor.createComponent();
  }

  @Override
  public boolean isModified() {
    // Providers' data that is not tied to a single server is checked first, and the first modified
    // provider ends the loop; only then are the server items compared with the Equality from
    // createEditor.
    for (DeploymentConfigurableTabProvider provider : myProviders) {
      final boolean modified = provider.isNonServerDataModified(myProject, getHolder(provider));
      if (modified) return true;
    }
    return myEditor.isModified();
  }

  @Override
  public void reset() {
    myEditor.reset();
    // Selection happens without requesting focus; a null default server leaves the selection as it
    // is but still clears the flag.
    if (myIsFirstReset && myProject != null) {
      myIsFirstReset = false;
      final WebServerConfig defaultServer = PublishConfig.getInstance(myProject).findDefaultServer();
      if (defaultServer != null) {
        final SettingsDeployable defaultSettingsDeployable = SettingsDeployable.create(defaultServer);
        myEditor.selectItem(defaultSettingsDeployable, false);
      }
    }
  }

  @Override
  public void apply() throws ConfigurationException {
    myEditor.apply();
    // Mappings listeners are notified after the editor has saved servers and published
    // DEPLOYMENT_CONFIG.
    ApplicationManager.getApplication().getMessageBus().syncPublisher(RemoteMappingsListener.REMOTE_MAPPINGS_CHANGED).mappingsChanged();
  }

  @Override
  public void disposeUIResources() {
    // Resetting the flag means reopening the page selects the default server again; disposing this
    // object closes the message bus connection, since dispose itself does nothing.
    myIsFirstReset = true;
    if (myEditor != null) myEditor.disposeUIResources();
    Disposer.dispose(this);
  }

  @Override
  public void dispose() {
  }

  @NotNull
  @Override
  public Configurable[] getConfigurables() {
    // Built once and then reused; with a project there is one child, the publish options page, and
    // without one the array is empty.
    if (myChildren == null) {
      myChildren = myProject != null ? new Configurable[]{ new PublishOptionsConfigurable(myProject)} : new Configurable[0];
    }
    final Configurable[] children = myChildren;
    return children;
  }

  @NotNull
  private static List<SettingsDeployable> getServersWithCredentials(final Project project) {
    final List<WebServerConfig> servers = WebServersConfigManager.getInstance(project).getServers(false);
    return new MyWrappingList(servers);
  }

  /**
   * Read-only list view over server configs that wraps each config on first access and caches the
   * wrapper keyed by the config, so repeated get calls for the same config return the same
   * SettingsDeployable instance. size follows the underlying list; add and set keep AbstractList's
   * default of throwing UnsupportedOperationException.
   */
  private static class MyWrappingList extends AbstractList<SettingsDeployable> {
    @NotNull
    private final List<WebServerConfig> myList;
    private final Map<WebServerConfig, SettingsDeployable> myWraps = new com.intellij.util.containers.hash.HashMap<>();

    public MyWrappingList(@NotNull final List<WebServerConfig> list) {
      myList = list;
    }

    @Override
    public SettingsDeployable get(final int index) {
      final WebServerConfig serverConfig = myList.get(index);
      SettingsDeployable settingsDeployable = myWraps.get(serverConfig);
      if (settingsDeployable == null) {
        settingsDeployable = SettingsDeployable.create(serverConfig);
        myWraps.put(serverConfig, settingsDeployable);
      }
      return settingsDeployable;
    }

    @Override
    public int size() {
      return myList.size();
    }
  }

  private class MyNamedItemsListEditor extends NamedItemsListEditor<SettingsDeployable> {
    private final Comparator<MyNode> myComparator;

    public MyNamedItemsListEditor(final Cloner<SettingsDeployable> cloner,
                                  final Equality<SettingsDeployable> comparer,
                                  final NodeComparator comparator,
                                  final WebServerConfigNamer namer) {
      // The initial item list is the wrapped server list read from WebServersConfigManager at
      // construction time.
      super(namer, null, cloner, comparer, getServersWithCredentials(myProject));
      myComparator = comparator;
      getTree().getEmptyText().setText(WDBundle.message("deployment.not.configured"));
    }

    @Override
    protected UnnamedConfigurable createConfigurable(final SettingsDeployable item) {
      // Each server gets a DeploymentConfigurableForm whose tabs are built when its component is
      // set up, using the same per-provider holders as the rest of the page.
      return new DeploymentConfigurableForm(item, myProject) {
        @Override
        protected void setUpComponent() {
          final List<DeploymentConfigurableTab> tabs = new ArrayList<>();
          for (final DeploymentConfigurableTabProvider provider : myProviders) {
            // A provider may return null to add no tab for this server.
            final DeploymentConfigurableTab tab = provider.createTab(myProject, this, getHolder(provider));
            if (tab != null) {
              tabs.add(tab);
            }
          }
          // Tabs are ordered by ascending weight, e.g. weights 20 and 10 give the 10 tab first;
          // the sort is stable, so equal weights keep provider order.
          Collections.sort(tabs, Comparator.comparingInt(DeploymentConfigurableTab::getWeight));
          for (final DeploymentConfigurableTab tab : tabs) {
            addTab(tab);
          }
          addTabChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
              // Records the choice in the shared field so the next form shown opens on the same
              // tab.
              myTabIndex = getSelectedTabIndex();
            }
          });
          if (myTabIndex != -1) {
            setSelectedTabIndex(myTabIndex);
          }
          addItemPresentationChangeListener(new DeploymentConfigurableTab.ItemPresentationChangeListener() {
            @Override
            public void presentationChanged(@Nullable final Boolean isBold) {
              // A null isBold only refreshes the tree; a non-null value also changes the node's
              // bold state, and nothing happens if the node or its configurable is gone.
              final MyNode n = findNodeByObject(myRoot, item);
              if (n != null && n.getConfigurable() != null) {
                if (isBold != null) n.setDisplayInBold(isBold);
                runUpdater();
              }
            }
          }, this);
          addListener(new ChangeListener() {
                        @Override
                        public void stateChanged(final ChangeEvent e) {
                          runUpdater();
                        }
                      }
            , this
          );
          // Loads the item's values into the tabs just added.
          reset();
        }
      };
    }

    @Nls
    public String getDisplayName() {
      return WDBundle.message("deployment.configurable.name");
    }

    @Override
    public void apply() throws ConfigurationException {
      // super.apply pushes form edits into the items before they are turned into WebServerConfig
      // objects.
      super.apply();
      final List<SettingsDeployable> serversWithCredentials = getItems();
      final List<WebServerConfig> servers = new ArrayList<>(serversWithCredentials.size());
      for (SettingsDeployable credential : serversWithCredentials) {
        servers.add(credential.computeWebServerConfig());
      }
      // Names are made unique across the list before saving, so duplicates typed in the UI do not
      // reach the manager.
      WebServerConfig.fixDuplicatingNames(servers);
      WebServersConfigManager.getInstance(myProject).setServers(servers);
      for (DeploymentConfigurableTabProvider provider : myProviders) {
        // Providers apply after the servers are saved and get the SettingsDeployable list, not the
        // converted configs.
        provider.apply(myProject, serversWithCredentials, getHolder(provider));
      }
      ApplicationManager.getApplication().getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).deploymentConfigChanged();
      reset();
    }

    @Override
    public void reset() {
      // Each form's UI is disposed before providers reset and super.reset rebuilds the nodes, so
      // no form built over old data stays in use.
      for (SettingsDeployable item : getCurrentItems()) {
        final UnnamedConfigurable c = getItemConfigurable(item);
        if (c != null) {
          c.disposeUIResources();
        }
      }
      for (DeploymentConfigurableTabProvider provider : myProviders) {
        provider.reset(myProject, getHolder(provider));
      }
      super.reset();
    }

    protected String subjDisplayName() {
      return WDBundle.message("web.server");
    }

    public SettingsDeployable createItem() {
      final WebServerConfig webServerConfig = new AddServerDialog(myTree, false, myProject).showAndReturnResult();
      return SettingsDeployable.create(webServerConfig);
    }

    protected String getEmptySelectionString() {
      // The welcome text shows when there are no servers at all, the unselected text when servers
      // exist but none is selected.
      return WDBundle.message(getCurrentItems().isEmpty() ? "deployment.config.welcome.message" : "deployment.config.unselected.message");
    }

    @Override
    public void selectItem(final SettingsDeployable item) {
      selectItem(item, true);
    }

    /**
     * Selects only when some current item has the same id as the given item (StringUtil.equals
     * treats two nulls as equal); with no match nothing changes.
     */
    void selectItem(final SettingsDeployable item, final boolean requestFocus) {
      for (SettingsDeployable server : getCurrentItems()) {
        if (StringUtil.equals(server.getId(), item.getId())) {
          selectNodeInTree(findNodeByObject(myRoot, item), requestFocus);
          return;
        }
      }
    }

    public void onItemCreated(final SettingsDeployable newItem) {
      // The list is taken before super.onItemCreated adds the new item, so providers see the items
      // as they were before the creation.
      final List<SettingsDeployable> items = getCurrentItems();
      for (DeploymentConfigurableTabProvider provider : myProviders) {
        provider.onItemCreated(myProject, newItem, items, getHolder(provider));
      }
      // A new server's form always opens on its first tab.
      myTabIndex = 0;
      super.onItemCreated(newItem);
    }

    protected void onItemDeleted(Object item) {
      // The form's UI is disposed before the node is removed; providers are told afterwards and
      // get the list without the deleted item.
      final UnnamedConfigurable c = getItemConfigurable((SettingsDeployable) item);
      if (c != null) {
        c.disposeUIResources();
      }

      super.onItemDeleted(item);

      final List<SettingsDeployable> items = getCurrentItems();
      for (DeploymentConfigurableTabProvider provider : myProviders) {
        provider.onItemDeleted(myProject, (SettingsDeployable) item, items, getHolder(provider));
      }
    }

    protected List<AnAction> createActions(final boolean fromPopup) {
      List<AnAction> result = super.createActions(fromPopup);
      if (result != null) {
        for(int i = 0; i < result.size(); ++ i) {
          final AnAction action = result.get(i);
          // Only the first delete action is replaced by the confirming one; a null list from super
          // becomes an empty SmartList so providers can still add actions.
          if (action instanceof MyDeleteAction) {
            result.set(i, new MyCautiousDeleteAction());
            break;
          }
        }
      } else {
        result = new SmartList<>();
      }
      for (DeploymentConfigurableTabProvider provider : myProviders) {
        // Providers append their own actions and get a supplier of the current selection plus the
        // tree updater to refresh nodes.
        provider.createActions(fromPopup, myProject, result, () -> MyNamedItemsListEditor.this.getSelectedItem(), TREE_UPDATER, getHolder(provider));
      }
      return result;
    }

    protected void updateSelection(@Nullable final NamedConfigurable configurable) {
      if (configurable != null) {
        final DeploymentConfigurableForm f = (DeploymentConfigurableForm)getItemConfigurable((SettingsDeployable)configurable.getEditableObject());
        LOG.assertTrue(f != null);
        // The remembered tab is set on the form before super.updateSelection shows it.
        if (myTabIndex != -1) {
          f.setSelectedTabIndex(myTabIndex);
        }
      }
      super.updateSelection(configurable);
    }

    protected void addNode(MyNode nodeToAdd, MyNode parent) {
      final SettingsDeployable item = (SettingsDeployable) nodeToAdd.getConfigurable().getEditableObject();
      for (final DeploymentConfigurableTabProvider provider : myProviders) {
        // The node is bold if any provider asks for it; the loop stops at the first yes.
        if (provider.isDisplayInBold(myProject, item, getHolder(provider))) {
          nodeToAdd.setDisplayInBold(true);
          break;
        }
      }
      super.addNode(nodeToAdd, parent);
    }

    @Override
    public UnnamedConfigurable getItemConfigurable(final SettingsDeployable item) {
      return super.getItemConfigurable(item);
    }

    protected void runUpdater() {
      // The tree is refreshed only when the selected node has a configurable.
      if (myTree.getSelectionPath() != null) {
        final MyNode node = (MyNode)myTree.getSelectionPath().getLastPathComponent();
        if (node != null && node.getConfigurable() != null) {
          TREE_UPDATER.run();
        }
      }
    }

    @Override
    protected Comparator<MyNode> getNodeComparator() {
      // The null check matters because the superclass constructor can call this before
      // myComparator is assigned, in which case the default comparator is used.
      return myComparator == null ? super.getNodeComparator() : myComparator;
    }

    /**
     * Delete action that asks for confirmation when any selected server is not project-level,
     * unless the user chose to delete silently.
     */
    private class MyCautiousDeleteAction extends MyDeleteAction {
      private MyCautiousDeleteAction() {
        super(MyNamedItemsListEditor.this);
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        if (! DeploymentConfigurable.shouldDeleteServersSilently()) {
          final TreePath[] paths = myTree.getSelectionPaths();
          // With no selection the action ends without calling super, so nothing is deleted.
          if (paths == null || paths.length == 0) return;
          final Set<String> appLevelServers = new HashSet<>();
          for (TreePath path : paths) {
            final MyNode node = (MyNode) path.getLastPathComponent();
            final SettingsDeployable settingsDeployable = (SettingsDeployable) node.getConfigurable().getEditableObject();
            if (! settingsDeployable.isProjectLevel()) {
              appLevelServers.add(settingsDeployable.getName());
            }
          }
          if (! appLevelServers.isEmpty()) {
            String message;
            // One server uses the single-name message; for several, names are quoted and
            // comma-joined and the last ", " is cut, e.g. {A, B} gives prefix + " 'A', 'B' " +
            // suffix. Names come from a HashSet, so their order is unspecified and servers sharing
            // a name appear once.
            if (appLevelServers.size() == 1) {
              message = WDBundle.message("deployment.configurable.remove.server.0.message", appLevelServers.iterator().next());
            } else {
              final StringBuilder sb = new StringBuilder(WDBundle.message("deployment.configurable.remove.servers.message.prefix"))
                .append(' ');
              for (String server : appLevelServers) {
                sb.append('\'').append(server).append("', ");
              }
              sb.setLength(sb.length() - 2);
              sb.append(' ').append(WDBundle.message("deployment.configurable.remove.servers.message.suffix"));
              message = sb.toString();
            }
            final int yesNo = Messages.showYesNoDialog(message, "Server Removal", Messages.YES_BUTTON, Messages.NO_BUTTON, Messages.getQuestionIcon(),
                                                       new DialogWrapper.DoNotAskOption() {
              @Override
              public boolean isToBeShown() {
                return true;
              }

              @Override
              public void setToBeShown(boolean toBeShown, int exitCode) {
                // The silent flag is saved only when the user answered Yes with the box unticked
                // to stop showing; ticking it and answering No saves nothing.
                if (exitCode == Messages.YES && ! toBeShown) {
                  setDeleteServersSilently();
                }
              }

              @Override
              public boolean canBeHidden() {
                return true;
              }

              @Override
              public boolean shouldSaveOptionsOnCancel() {
                return false;
              }

              @NotNull
              @Override
              public String getDoNotShowMessage() {
                return WDBundle.message("deployment.configurable.remove.servers.delete.silently.dont.ask");
              }
            });
            // Only a No result stops the deletion; any other result falls through to the normal
            // delete.
            if (yesNo == Messages.NO) {
              return;
            }
          }
        }
        super.actionPerformed(e);
      }
    }
  }

  private static boolean shouldDeleteServersSilently() {
    return PropertiesComponent.getInstance().getBoolean(DELETE_SERVERS_SILENTLY_KEY, false);
  }

  private static void setDeleteServersSilently() {
    PropertiesComponent.getInstance().setValue(DELETE_SERVERS_SILENTLY_KEY, true);
  }

  /**
   * Renaming writes the name into the item and then fires the form's change event so listeners
   * registered on the form see the rename; items without a form are only renamed.
   */
  private class WebServerConfigNamer implements Namer<SettingsDeployable> {
    public String getName(SettingsDeployable item) {
      return item.getName();
    }

    public boolean canRename(SettingsDeployable item) {
      return true;
    }

    public void setName(SettingsDeployable item, String name) {
      item.setName(name);
      final DeploymentConfigurableForm f = (DeploymentConfigurableForm) myEditor.getItemConfigurable(item);
      if (f != null) f.fireChanged();
    }
  }

  /**
   * Servers sort before any other nodes; other nodes sort by display name ignoring case; two
   * servers use the PublishConfig-aware compareTo when a project exists, otherwise their names
   * ignoring case.
   */
  private static class NodeComparator implements Comparator<MasterDetailsComponent.MyNode> {
    private final PublishConfig myConfig;

    private NodeComparator(@Nullable final Project project) {
      myConfig = project == null ? null : PublishConfig.getInstance(project);
    }

    @Override
    public int compare(MasterDetailsComponent.MyNode o1, MasterDetailsComponent.MyNode o2) {
      final Object o1Object = o1.getConfigurable().getEditableObject();
      final Object o2Object = o2.getConfigurable().getEditableObject();
      final SettingsDeployable o1Server = (o1Object instanceof SettingsDeployable) ? (SettingsDeployable) o1Object : null;
      final SettingsDeployable o2Server = (o2Object instanceof SettingsDeployable) ? (SettingsDeployable) o2Object : null;
      if (o1Server == null && o2Server == null) {
        return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
      }
      if (o1Server == null) {
        return 1;
      }
      if (o2Server == null) {
        return -1;
      }
      if (myConfig != null) {
        return o1Server.compareTo(o2Server, myConfig);
      } else {
        return o1Server.getName().compareToIgnoreCase(o2Server.getName());
      }
    }
  }

  /**
   * Keeps only entries whose key is the id of a current server and whose value is non-null, in a
   * new map, leaving the input untouched. Example: {a→x, b→y} with server ids [a, c] gives {a→x}.
   */
  public static <E> Map<String, E> filterExistingServers(final Map<String, E> elements, final List<SettingsDeployable> currentServers) {
    final Map<String, E> result = new HashMap<>();
    for (SettingsDeployable server : currentServers) {
      final String id = server.getId();
      final E e = elements.get(id);
      if (e != null) {
        result.put(id, e);
      }
    }
    return result;
  }
}
