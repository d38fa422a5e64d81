/*
 * Builds the tabbed settings panel for one deployment server. The first tab is always the
 * connection tab, and subclasses add their own tabs in setUpComponent. The connection tab wraps a
 * lazily created WebServerConfigForm. The ServerStateProvider methods (compute, updatePassword,
 * addListener, fireChanged) reach that form through getServerForm, which reads the first tab.
 * Settings calls such as isModified, applyTo, reset and disposeUIResources go to every tab in the
 * order the tabs were added. Until createComponent has run, the tab list is empty and
 * getServerForm returns null.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Iconable;
import com.intellij.ui.TabbedPaneWrapper;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.ui.WebServerConfigForm;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DeploymentConfigurableForm implements UnnamedConfigurable, Iconable, Disposable,
        DeploymentConfigurableTabProvider.ServerStateProvider {
    /**
     * Created with this form as its parent Disposable, so the pane's lifetime is tied to the form.
     */
    private final TabbedPaneWrapper myTabbedPaneWrapper;
    /**
     * Kept in the same order as the pane's tabs, because addTab appends to both. getServerForm and
     * getPreferredFocusedComponent depend on this, since they index this list with pane positions.
     */
    private final List<DeploymentConfigurableTab> myTabs = new ArrayList<>();
    private final SettingsDeployable myServer;
    private final @Nullable Project myProject;
    /**
     * Makes createComponent build the tabs only once, because setSelectedTabIndex calls
     * createComponent every time it runs.
     */
    private boolean myComponentInitialized;

    public DeploymentConfigurableForm(SettingsDeployable server, @Nullable Project project) {
        myServer = server;
        myProject = project;
        myTabbedPaneWrapper = new TabbedPaneWrapper(this);
    }

    /**
     * Calls the tab's createComponent at once and wraps the result in a padded panel. Registering
     * the tab under this form with Disposer means disposing the form also disposes the tab.
     */
    public void addTab(DeploymentConfigurableTab tab) {
        myTabs.add(tab);
        Disposer.register(this, tab);
        myTabbedPaneWrapper.addTab(tab.getTitle(), new TabWrapper(tab.createComponent()));
    }

    /**
     * Before createComponent there is no connection form, so the server's own icon is shown; after
     * it, the form supplies the icon for the given flags.
     */
    public Icon getIcon(int flags) {
        final WebServerConfigForm serverForm = getServerForm();
        return serverForm == null ? myServer.getIcon() : serverForm.getIcon(flags);
    }

    @Override
    public JComponent createComponent() {
        // The connection tab is added before setUpComponent so that it sits at index 0, where
        // getServerForm looks for it.
        if (!myComponentInitialized) {
            myComponentInitialized = true;
            addTab(new ServerTab(myServer, myProject));
            setUpComponent();
        }
        return myTabbedPaneWrapper.getComponent();
    }

    /**
     * Called once, after the connection tab exists; subclasses add their other tabs here through
     * addTab.
     */
    protected abstract void setUpComponent();

    @Override
    public SettingsDeployable compute() {
        // Returns the connection form's current edited state rather than the stored server, so
        // other tabs can react to unsaved connection edits.
        return getServerForm().getCurrentState();
    }

    @Override
    public void updatePassword(SettingsDeployable server) {
        getServerForm().updatePassword(server);
    }

    @Override
    public String getServerId() {
        return myServer.getId();
    }

    @Override
    public String getServerName() {
        return myServer.getName();
    }

    @Override
    public void addListener(final ChangeListener l, Disposable parentDisposable) {
        // Adapts the form listener to a Swing ChangeListener: the effective server state becomes
        // the event source, readable through getSource(). The listener lives only as long as
        // parentDisposable.
        getServerForm().addListener(new WebServerConfigForm.Listener() {
                               @Override
                               public void changed(SettingsDeployable effective) {
                                   l.stateChanged(new ChangeEvent(effective));
                               }}, parentDisposable);
    }

    /**
     * Mimic server state change to tabs
     */
    public void fireChanged() {
        getServerForm().fireChanged();
    }

    @Override
    public boolean isModified() {
        // Stops at the first tab that reports changes.
        for (DeploymentConfigurableTab tab : myTabs) {
            if (tab.isModified()) {
                return true;
            }
        }
        return false;
    }

    public void apply() throws ConfigurationException {
        applyTo(myServer);
    }

    /**
     * Each tab writes its own part into the given server, in tab order. A ConfigurationException
     * from one tab stops the loop, so later tabs are not applied.
     */
    public void applyTo(SettingsDeployable server) throws ConfigurationException {
        for (DeploymentConfigurableTab tab : myTabs) {
            tab.applyTo(server);
        }
    }

    @Override
    public void reset() {
        for (DeploymentConfigurableTab tab : myTabs) {
            tab.reset();
        }
    }

    @Override
    public void disposeUIResources() {
        // Disposes the form first, which through the addTab registrations disposes each tab. Then
        // each tab releases its UI resources.
        Disposer.dispose(this);
        for (DeploymentConfigurableTab tab : myTabs) {
            tab.disposeUIResources();
        }
    }

    /**
     * Only tabs added by now receive the listener; the connection tab ignores it.
     */
    public void addItemPresentationChangeListener(final DeploymentConfigurableTab.ItemPresentationChangeListener listener,
                                                  Disposable parentDisposable) {
        for (DeploymentConfigurableTab tab : myTabs) {
            tab.addItemPresentationChangeListener(listener, parentDisposable);
        }
    }

    @Nullable
    private WebServerConfigForm getServerForm() {
        // The list is empty until createComponent runs. After that, index 0 holds the ServerTab
        // added there, which the cast relies on.
        if (myTabs.isEmpty()) {
            return null;
        }
        return ((ServerTab)myTabs.get(0)).getForm();
    }

    public void addTabChangeListener(final ChangeListener l) {
        myTabbedPaneWrapper.addChangeListener(l);
    }

    public int getSelectedTabIndex() {
        return myTabbedPaneWrapper.getSelectedIndex();
    }

    public void setSelectedTabIndex(int tabIndex) {
        // Building the tabs first means the index refers to a tab that already exists in the pane.
        createComponent();
        myTabbedPaneWrapper.setSelectedIndex(tabIndex);
    }

    /**
     * tabIndex is a pane position, and it maps straight into myTabs because both share the same
     * order.
     */
    public @Nullable JComponent getPreferredFocusedComponent(int tabIndex) {
        // currently WebServerConfigForm is the first tab
        return myTabs.get(tabIndex).getPreferredFocusedComponent();
    }

    /**
     * Holds nothing of its own; tabs are released through the Disposer registrations made in
     * addTab.
     */
    public void dispose() {
    }

    /**
     * Gives every tab's content a 5-pixel empty margin on each side.
     */
    private static class TabWrapper extends JPanel {
        public TabWrapper(@NotNull JComponent component) {
            super(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            add(component, BorderLayout.CENTER);
        }
    }

    /**
     * Connection tab with weight 0. Its methods all go through getForm, so they share one
     * WebServerConfigForm that is created on first use.
     */
    private static class ServerTab implements DeploymentConfigurableTab {
        private final @Nullable Project myProject;
        private final SettingsDeployable myServer;
        private @Nullable WebServerConfigForm myForm;

        public ServerTab(SettingsDeployable server, @Nullable Project project) {
            myServer = server;
            myProject = project;
        }

        @Override
        public String getTitle() {
            return WDBundle.message("deployment.configurable.tab.connection");
        }

        @Override
        public int getWeight() {
            return 0;
        }

        @Override
        public JComponent createComponent() {
            return getForm().createComponent();
        }

        @Override
        public boolean isModified() {
            return getForm().isModified();
        }

        public void apply() throws ConfigurationException {
            getForm().apply();
        }

        @Override
        public void applyTo(SettingsDeployable server) {
            getForm().applyTo(server, true);
        }

        @Override
        public void reset() {
            getForm().reset();
        }

        @Override
        public void disposeUIResources() {
            getForm().disposeUIResources();
        }

        public void dispose() {
        }

        /**
         * The connection tab has no item presentation to report, so the listener is not stored.
         */
        @Override
        public void addItemPresentationChangeListener(final DeploymentConfigurableTab.ItemPresentationChangeListener listener,
                                                      Disposable parentDisposable) {

        }

        @Override
        public @Nullable JComponent getPreferredFocusedComponent() {
            return getForm().getPreferredFocusedComponent();
        }

        /**
         * Creates the form only once, from the server and project passed in at construction, and
         * reuses it afterwards.
         */
        public @NotNull WebServerConfigForm getForm() {
            if (myForm == null) {
                myForm = new WebServerConfigForm(myServer, myProject);
            }
            return myForm;
        }
    }
}
