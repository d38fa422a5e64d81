/*
 * Builds and drives the settings panel for one deployment server. The constructor lays out the
 * widgets, wires their listeners and subscribes to password-safe events, and reset copies a
 * SettingsDeployable into the fields. Visibility runs in a chain: updateOnAccessTypeChange shows
 * the widgets for the chosen transfer kind and calls updateOnAuthTypeChange for protocol-based
 * kinds, while the anonymous and private-key handlers enable or clear the credential fields. User
 * edits reach fireChanged, which rebuilds a clone of the item from the fields through
 * getCurrentState and applyTo, validates it in updateWarning, enables buttons and notifies
 * Listener subscribers. The myMuted flag silences notifications and URL syncing while the code
 * fills fields itself.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.credentialStore.Credentials;
import com.intellij.credentialStore.OneTimeString;
import com.intellij.credentialStore.PasswordSafeSettings;
import com.intellij.credentialStore.PasswordSafeSettingsListener;
import com.intellij.credentialStore.ProviderType;
import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.DataManager;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.internal.statistic.service.fus.collectors.FUSApplicationUsageTrigger;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ex.MultiLineLabel;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.AuthType;
import com.intellij.ssh.interaction.ConnectionOwnerFactory;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.EnumComboBoxModel;
import com.intellij.ui.HoverHyperlinkLabel;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.UserActivityListener;
import com.intellij.ui.UserActivityWatcher;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ArrayUtil;
import com.intellij.util.EventDispatcher;
import com.intellij.util.SystemProperties;
import com.intellij.util.UriUtil;
import com.intellij.util.ui.UIUtil;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.ServerSettingsUsageTriggerCollector;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.AdvancedOptionsConfig;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.auth.AuthHelper;
import com.jetbrains.plugins.webDeployment.ui.config.SettingsDeployable;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * As an UnnamedConfigurable, the hosting settings UI drives it through createComponent, reset,
 * isModified, apply and disposeUIResources. As Iconable, it returns the selected access type's
 * icon, with a warning decorator while a message is shown.
 */
public class WebServerConfigForm implements UnnamedConfigurable, Iconable {

  private static final Logger LOG = Logger.getInstance(WebServerConfigForm.class);
  /**
   * Passed as the timeout to validateSlow and to getNonBlockingWarnings during ordinary,
   * non-forced validation. When it is exceeded, mySlowValidationTimedOut is set, and automatic
   * validation stops until reset, a mounted-folder choice or the myFixLink link clears it.
   */
  private static final long VALIDATE_TIMEOUT = 200L;
  /**
   * Bounds the key-file check in updateNeedsPassphrase. On timeout the key is treated as needing a
   * passphrase.
   */
  private static final long CHECK_PASSPHRASE_TIMEOUT_MS = 100L;
  private JPanel myContentPane;
  private JTextField myHostField;
  private JTextField myPortField;
  private JTextField myUsernameField;
  private JPasswordField myPasswordField;
  private JCheckBox mySavePasswordCheckBox;
  private MultiLineLabel myMessageLabel;
  private JButton myTestConnectionButton;
  private JCheckBox myAnonymousCheckBox;
  private JTextField myUrlField;
  private JLabel myPasswordLabel;
  private TextFieldWithBrowseButton myPrivateKeyFileField;
  private JLabel myPrivateKeyFileLabel;
  private JPasswordField myPassphraseField;
  private JLabel myPassphraseLabel;
  private JComboBox<AuthType> myAuthTypeCombo;
  private JLabel myAuthTypeLabel;
  private JCheckBox mySavePassphraseCheckbox;
  private JComboBox<AccessType> myAccessTypeCombo;
  private JButton myAdvancedOptionsButton;
  private JLabel myHostLabel;
  private JLabel myRootFolderLabel;
  private TextFieldWithBrowseButton.NoPathCompletion myRootFolderField;
  private JButton myAutodetectButton;
  private JButton myOpenUrlButton;
  private TextFieldWithBrowseButton myMountedFolderField;
  private JLabel myMountedFolderLabel;
  private JLabel myPortLabel;
  private JLabel myUsernameLabel;
  private JPanel mySpacer1;
  private JPanel mySpacer2;
  private JLabel myAccessTypeLabel;
  private JPanel myUploadPanel;
  private JPanel mySpacer3;
  private HoverHyperlinkLabel myFixLink;
  private JLabel myAccessTypeDescriptionLabel;
  private JRadioButton myExplicitFTPSRadioButton;
  private JRadioButton myImplicitFTPSRadioButton;
  private JPanel mySpacer4;
  private JBCheckBox myProjectLevelCheckBox;

  /**
   * While true, updateWarning(false) returns null at once, so updateUi skips slow validation and
   * leaves the last message on screen. reset, the mounted-folder chooser and any slow validation
   * that finishes in time clear it.
   */
  private boolean mySlowValidationTimedOut;
  /**
   * The server being edited. reset reads it, apply writes it, isModified compares against it and
   * getCurrentState clones it.
   */
  private SettingsDeployable myItem;
  /**
   * Multicast to every Listener from fireChanged, carrying the freshly built state.
   */
  private final EventDispatcher<Listener> myEventDispatcher = EventDispatcher.create(Listener.class);
  /**
   * Fired only when the access-type combo settles on a value different from myPreviousAccessType.
   */
  private final EventDispatcher<AccessTypeChangeListener> myAccessTypeEventDispatcher =
    EventDispatcher.create(AccessTypeChangeListener.class);

  /**
   * Working copy that AdvancedOptionsDialog edits in place. reset replaces it with a clone of the
   * item's options, and applyTo stores a clone, so dialog edits reach the item only on the next
   * apply.
   */
  private AdvancedOptionsConfig myAdvancedOptions = new AdvancedOptionsConfig();
  /**
   * The combo listener sets this after updateOnAccessTypeChange has run. During that call it
   * therefore still holds the old type, which the root-folder default check needs.
   */
  private AccessType myPreviousAccessType;
  /**
   * When non-empty, updateWarning reports an error if the mounted folder is an ancestor of this
   * path.
   */
  private String myForbiddenChildPath;
  private String myPreviousHostValue;
  /**
   * Set during reset and updatePassword so that programmatic field changes neither fire Listener
   * events nor rewrite the URL from the host.
   */
  private boolean myMuted;
  /**
   * Parent of the message-bus connection below. Disposing it in disposeUIResources ends the
   * password-safe subscription.
   */
  private final Disposable myDisposable = Disposer.newDisposable(getClass().getName());

  /**
   * The save checkboxes make sense only when the password safe persists data; in memory-only mode
   * they are hidden.
   */
  private static boolean showSaveCheckboxed() {
    return !PasswordSafe.getInstance().isMemoryOnly();
  }

  public WebServerConfigForm(SettingsDeployable item, @Nullable final Project project) {
    // Must run first: every widget field is created here, and all the listener wiring below
    // dereferences them.
    $$$setupUI$$$();
    myItem = item;

    myMessageLabel.setIcon(UIUtil.getBalloonWarningIcon());
    // The project-level option is offered only for a real, non-default project; with a null
    // project it stays hidden.
    myProjectLevelCheckBox.setVisible(project != null && !project.isDefault());
    // With no arguments this installs every AccessType and runs both visibility passes, so the
    // layout is consistent before reset fills the fields.
    updateAccessTypes();

    myAccessTypeCombo.addActionListener(e -> {
      final AccessType newAccessType = (AccessType)myAccessTypeCombo.getSelectedItem();
      // Without this guard, reselecting the current type would rerun updateOnAccessTypeChange,
      // which overwrites the port with the type's default.
      if (newAccessType == myPreviousAccessType) {
        return;
      }
      updateOnAccessTypeChange();

      // Updated only after the visibility pass, so that pass can still see the previous type's
      // default root folder.
      myPreviousAccessType = newAccessType;
      myAccessTypeEventDispatcher.getMulticaster().changed();
    });
    myAccessTypeCombo.setRenderer(new AccessTypeComboRenderer());

    myAnonymousCheckBox.addActionListener(e -> updateOnAnonymousChange());

    // Turns an edit in any component under the content pane into fireChanged, which does nothing
    // while myMuted is set.
    UserActivityWatcher watcher = new UserActivityWatcher();
    watcher.register(myContentPane);
    watcher.addUserActivityListener(new UserActivityListener() {
      @Override
      public void stateChanged() {
        fireChanged();
      }
    });

    // The title's access type comes from the combo, because applyTo inside getCurrentState
    // overwrites the clone's type with the combo selection.
    myTestConnectionButton.addActionListener(e -> {
      String title = WDBundle.message("test.connection", getCurrentState().getAccessType().getTitle());
      testConnection(title, false, project);
    });

    myPrivateKeyFileLabel.setLabelFor(myPrivateKeyFileField.getTextField());
    // Each keystroke in the key path reruns updateNeedsPassphrase, which may load the key file
    // under CHECK_PASSPHRASE_TIMEOUT_MS.
    myPrivateKeyFileField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(final DocumentEvent e) {
        updateNeedsPassphrase();
      }
    });

    myPrivateKeyFileField.addActionListener(createBrowseListenerForPrivateKey(myPrivateKeyFileField));

    // Offers every AuthType with PASSWORD preselected. The renderer below shows each value's
    // display name.
    myAuthTypeCombo.setModel(new CollectionComboBoxModel<>(Arrays.asList(AuthType.values()), AuthType.PASSWORD));
    myAuthTypeCombo.addActionListener(e -> updateOnAuthTypeChange());
    myAuthTypeCombo.setRenderer(new ColoredListCellRenderer<AuthType>() {
      @Override
      protected void customizeCellRenderer(@NotNull final JList<? extends AuthType> list, final AuthType value, final int index,
                                           final boolean selected, final boolean hasFocus) {
        append(value.getDisplayName());
      }
    });

    // The dialog receives the combo's current access type and edits myAdvancedOptions directly;
    // nothing is copied back here.
    myAdvancedOptionsButton.addActionListener(
      (e) -> {
        final AdvancedOptionsDialog d = new AdvancedOptionsDialog(myContentPane, myAdvancedOptions,
                                                                  (AccessType)myAccessTypeCombo.getSelectedItem());
        d.show();
      });

    myRootFolderLabel.setLabelFor(myRootFolderField.getTextField());
    // Browses the remote server for a root folder, using a clone of the current form state so the
    // item itself is untouched.
    myRootFolderField.addActionListener(e -> {
      final SettingsDeployable server = getCurrentState();
      // A false result means no usable authentication was supplied, so the browse is dropped
      // without opening a dialog.
      if (!AuthHelper.ensureAuthSpecified(project, server, false, ConnectionOwnerFactory.createConnectionOwner(myContentPane))) {
        return;
      }
      final String title = WDBundle.message("choose.root.path", server.getName(), server.getHost());
      WebServerConfig.RemotePath initialPath = new WebServerConfig.RemotePath(myRootFolderField.getText());
      final Project contextProject = CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(myRootFolderField));
      ServerBrowserDialog d;

      // A project-bound dialog is used when the field's data context yields a project; otherwise
      // the dialog is parented to the field itself.
      if (contextProject != null) {
        d = new ServerBrowserDialog(contextProject, server, title, true, FileTransferConfig.Origin.ForceRoot, initialPath);
      }
      else {
        d = new ServerBrowserDialog(myRootFolderField, server, title, true, FileTransferConfig.Origin.ForceRoot, initialPath);
      }

      d.show();
      // Copies the credential left on the cloned server back into the password or passphrase
      // field. It runs before the OK check, so it also happens when the dialog is cancelled.
      updatePassword(server);
      if (d.isOK()) {
        final WebServerConfig.RemotePath path = d.getPath();
        if (path != null) {
          myRootFolderField.setText(path.path);
        }
      }
    });

    // Reuses testConnection in detect mode, which suppresses the success message and returns the
    // server's home path. A null result leaves the root field unchanged, and the usage event is
    // recorded on every click.
    myAutodetectButton.addActionListener(e -> {
      final String homePath = testConnection(WDBundle.message("autodetect.root.path"), true, project);
      if (homePath != null) {
        myRootFolderField.setText(homePath);
      }
      final FUSApplicationUsageTrigger usageTrigger = FUSApplicationUsageTrigger.getInstance();
      usageTrigger.trigger(ServerSettingsUsageTriggerCollector.class, "deploymentServerSettingsUI.AutodetectPathClick");
    });

    myOpenUrlButton.addActionListener(e -> BrowserUtil.browse(myUrlField.getText()));

    // The descriptor allows choosing a single folder and no plain files.
    myMountedFolderField.addBrowseFolderListener(new BrowseMountedFolderActionListener(
      new FileChooserDescriptor(false, true, false, true, false, false), null) {
      @Override
      protected void onFileChosen(@NotNull final VirtualFile chosenFile) {
        super.onFileChosen(chosenFile);
        // leads to revalidation warning check
        mySlowValidationTimedOut = false;
      }
    });

    myHostField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        final String url = StringUtil.trimStart(StringUtil.notNullize(myUrlField.getText()), "http://");
        final String newHost = myHostField.getText();
        if (!myMuted && Comparing.equal(url, myPreviousHostValue)) {
          final String urlFieldContent = newHost.startsWith("http://") || newHost.startsWith("https://") ? newHost : "http://" + newHost;
          myUrlField.setText(urlFieldContent);
        }
        // Recorded even while muted, so the host that reset writes becomes the baseline for later
        // syncing.
        myPreviousHostValue = newHost;
      }
    });

    // Activating the link runs a forced validation under a modal, non-cancellable progress. It
    // ignores mySlowValidationTimedOut and passes -1 in place of VALIDATE_TIMEOUT.
    getFixLink().addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          ProgressManager.getInstance().runProcessWithProgressSynchronously(
            () -> {
              ProgressManager.getInstance().getProgressIndicator().setIndeterminate(true);
              // Runs off the dispatch thread here, so updateWarning posts its label update through
              // invokeLater.
              updateWarning(true);
            },
            WDBundle.message("validating.server"), false, null, myContentPane);
        }
      }
    });

    // Makes Explicit and Implicit mutually exclusive; reset selects one of them from
    // isFtpsExplicit.
    final ButtonGroup sftpButtonGroup = new ButtonGroup();
    sftpButtonGroup.add(myExplicitFTPSRadioButton);
    sftpButtonGroup.add(myImplicitFTPSRadioButton);

    final boolean passwordSafeSaves = showSaveCheckboxed();
    mySavePasswordCheckBox.setVisible(passwordSafeSaves);
    mySavePassphraseCheckbox.setVisible(passwordSafeSaves);

    // In memory-only mode the item's credentials are reloaded from the password safe once, at
    // construction.
    if (!passwordSafeSaves) {
      myItem.updateCredentialsFromPasswordSafe();
    }

    myProjectLevelCheckBox.addActionListener(event -> {
      final FUSApplicationUsageTrigger usageTrigger = FUSApplicationUsageTrigger.getInstance();
      usageTrigger.trigger(ServerSettingsUsageTriggerCollector.class, "deploymentServerSettingsUI.ProjectIDELevelCheckBoxClick");
    });

    // The subscription lives until myDisposable is disposed in disposeUIResources.
    ApplicationManager.getApplication().getMessageBus().connect(myDisposable)
            .subscribe(PasswordSafeSettings.TOPIC, new PasswordSafeSettingsListener() {

              @Override
              public void typeChanged(@NotNull ProviderType oldValue, @NotNull ProviderType newValue) {
                // Only the KEYCHAIN provider shows a save box, and only the one matching the
                // current authentication: the password box for FTP and FTPS, and for SFTP the box
                // chosen by auth type. For example, switching to KEYCHAIN with SFTP and KEY_PAIR
                // shows just the passphrase box. Any other provider hides and unchecks both.
                if (oldValue == newValue) return;
                boolean authByPassword = false;
                boolean authByPassphrase = false;
                if (newValue == ProviderType.KEYCHAIN) {
                  final AccessType type = (AccessType)myAccessTypeCombo.getSelectedItem();
                  if (type == AccessType.FTP || type == AccessType.FTPS) {
                    authByPassword = true;
                  } else if (type == AccessType.SFTP) {
                    Object authTypeSelected = myAuthTypeCombo.getSelectedItem();
                    authByPassword = authTypeSelected == AuthType.PASSWORD;
                    authByPassphrase = authTypeSelected == AuthType.KEY_PAIR;
                  }
                }
                mySavePasswordCheckBox.setVisible(authByPassword);
                if (!authByPassword) {
                  mySavePasswordCheckBox.setSelected(false);
                }
                mySavePassphraseCheckbox.setVisible(authByPassphrase);
                if (!authByPassphrase) {
                  mySavePassphraseCheckbox.setSelected(false);
                }
              }

              @Override
              public void credentialStoreCleared() {
                // Blanks the user name, both secrets and both save boxes, then reloads the item's
                // credentials from the emptied store.
                myUsernameField.setText(null);
                myPassphraseField.setText(null);
                mySavePassphraseCheckbox.setSelected(false);
                myPasswordField.setText(null);
                mySavePasswordCheckBox.setSelected(false);
                myItem.updateCredentialsFromPasswordSafe();
              }
            });

  }

  /**
   * Static so that other forms can reuse it. The descriptor picks a single file, and hidden and
   * ignored files are shown because key files usually sit in the hidden .ssh folder.
   */
  @NotNull
  public static ComponentWithBrowseButton.BrowseFolderActionListener<JTextField> createBrowseListenerForPrivateKey(
    @NotNull TextFieldWithBrowseButton privateKeyFileField) {
    final FileChooserDescriptor descriptor = new FileChooserDescriptor(true, false, false, true, true, false);
    descriptor.setHideIgnored(false);
    descriptor.withShowHiddenFiles(true);
    return new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>(WDBundle.message("choose.private.key"),
                                                                                "", privateKeyFileField, null,
                                                                                descriptor,
                                                                                TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {
      @Nullable
      @Override
      protected VirtualFile getInitialFile() {
        // Starts from the path already in the field; when that gives nothing, it falls back to the
        // user's .ssh folder, or to null when it does not exist.
        final VirtualFile initial = super.getInitialFile();
        if (initial != null) {
          return initial;
        }
        else {
          return getSshHome();
        }
      }

      @Nullable
      private VirtualFile getSshHome() {
        final String userHome = SystemProperties.getUserHome();
        if (userHome == null) {
          return null;
        }
        final File file = new File(userHome, ".ssh");
        if (!file.exists()) {
          return null;
        }
        return LocalFileSystem.getInstance().findFileByIoFile(file);
      }
    };
  }

  /**
   * Copies the server's stored secret into the matching field with myMuted set, so the write fires
   * no change event. SFTP with KEY_PAIR fills the passphrase, other protocol-based types fill the
   * password, and non-protocol types touch neither. Null credentials clear the chosen field.
   */
  public void updatePassword(@NotNull SettingsDeployable server) {
    myMuted = true;
    try {
      String password;
      Credentials credentials = server.getCredentials();
      password = credentials == null ? null : credentials.getPasswordAsString();
      if (server.getAccessType() == AccessType.SFTP && server.getAuthType() == AuthType.KEY_PAIR) {
        myPassphraseField.setText(password);
      }
      else if (server.getAccessType().isProtocolBased()) {
        myPasswordField.setText(password);
      }
    } finally {
      myMuted = false;
    }
  }

  /**
   * updateUi validates, shows any warning and returns the state it built, which is passed straight
   * to the listeners.
   */
  public void fireChanged() {
    if (!myMuted) {
      // validate
      final SettingsDeployable effective = updateUi();
      myEventDispatcher.getMulticaster().changed(effective);
    }
  }

  /**
   * A null entry leaves the cell with the wrapper's default text and icon.
   */
  public static class AccessTypeComboRenderer extends ListCellRendererWrapper<AccessType> {
    @Override
    public void customize(JList list, AccessType accessType, int index, boolean selected, boolean hasFocus) {
      if (accessType != null) {
        setText(accessType.getTitle());
        setIcon(accessType.getIcon());
      }
    }
  }

  /**
   * With no arguments, every AccessType is offered. Otherwise the listed types are kept in the
   * order of AccessType.values(), not argument order, and duplicate arguments collapse to one
   * entry. The combo and its label are hidden when only one type remains.
   */
  public void updateAccessTypes(AccessType... accessTypes) {
    ComboBoxModel<AccessType> comboModel;
    if (accessTypes.length == 0) {
      comboModel = new EnumComboBoxModel<>(AccessType.class);
    }
    else {
      List<AccessType> list = new ArrayList<>();
      for (AccessType accessType : AccessType.values()) {
        if (ArrayUtil.contains(accessType, accessTypes)) {
          list.add(accessType);
        }
      }
      // The first remaining type is preselected.
      comboModel = new CollectionComboBoxModel<>(list, list.get(0));
    }
    myAccessTypeCombo.setVisible(comboModel.getSize() > 1);
    myAccessTypeLabel.setVisible(comboModel.getSize() > 1);
    myAccessTypeCombo.setModel(comboModel);
    updateOnAccessTypeChange();
    updateOnAuthTypeChange();
  }

  /**
   * Switches the edited server and refills every field from it.
   */
  public void setItem(SettingsDeployable item) {
    myItem = item;
    reset();
  }

  /**
   * Test connection
   *
   * @return autodetected home path
   */
  @Nullable
  private String testConnection(String title, boolean detectHomePath, Project project) {
    // Builds the current form state and asks for missing authentication; it returns null if none
    // is given. On success it copies the user name and secret the connection used back into the
    // fields, with the save box reflecting isPassMemoryOnly. A FileSystemException is logged and
    // shown as an error dialog, and cancellation returns null silently.
    final SettingsDeployable serverConfig = getCurrentState();
    if (!AuthHelper.ensureAuthSpecified(project, serverConfig, false, ConnectionOwnerFactory.createConnectionOwner(myContentPane))) {
      return null;
    }

    try {
      // Returns the server home path, which is used only when detectHomePath is set.
      final String homePath = PublishUtils.testConnection(serverConfig, myContentPane, title, false);
      if (!detectHomePath) {
        Messages.showInfoMessage(WDBundle.message("connection.to.successful", serverConfig.getHost()), title);
      }

      // Anonymous logins have no credentials to copy back.
      if (!serverConfig.isAnonymous()) {
        final Credentials credentials = serverConfig.getCredentials();
        final String password = credentials == null ? null : credentials.getPasswordAsString();
        final boolean isStorePassword = !serverConfig.isPassMemoryOnly();
        // autofill username field
        myUsernameField.setText(credentials == null ? null : credentials.getUserName());
        if (serverConfig.getAccessType() == AccessType.SFTP && serverConfig.getAuthType() == AuthType.KEY_PAIR) {
          myPassphraseField.setText(password);
          mySavePassphraseCheckbox.setSelected(isStorePassword);
        } else {
          myPasswordField.setText(password);
          mySavePasswordCheckBox.setSelected(isStorePassword);
        }
      }

      return homePath;
    }
    catch (FileSystemException e) {
      LOG.warn(e);
      Messages.showErrorDialog(WDBundle.message("connection.to.failed", serverConfig.getHost(), StringUtil.capitalize(PublishUtils.getMessage(e, false))),
                               title);
      return null;
    }
    catch (ProcessCanceledException e) {
      return null;
    }
  }

  /**
   * With no key path, the password field and its save box simply follow the anonymous checkbox.
   * With a path, the key file is examined to decide whether the passphrase field should be usable.
   */
  private void updateNeedsPassphrase() {
    final String privateKeyPath = myPrivateKeyFileField.getText();
    if (StringUtil.isEmpty(privateKeyPath)) {
      final boolean isAnonymous = myAnonymousCheckBox.isSelected();
      myPasswordField.setEnabled(!isAnonymous);
      mySavePasswordCheckBox.setEnabled(!isAnonymous);
      return;
    }

    boolean needsPassphrase;
    try {
      //noinspection ConstantConditions
      needsPassphrase = Util.runWithTimeout(CHECK_PASSPHRASE_TIMEOUT_MS, () -> needsKeyPassphrase(privateKeyPath));
    }
    catch (TimeoutException e) {
      LOG.warn("Failed to check key for passphrase: " + privateKeyPath);
      // assume it requires passphrase
      needsPassphrase = true;
    }
    if (needsPassphrase) {
      // The field is cleared only when it is being turned back on, so a passphrase already typed
      // into an enabled field is kept.
      if (!myPassphraseField.isEnabled()) {
        myPassphraseField.setText(null);
        myPassphraseField.setEnabled(true);
        mySavePassphraseCheckbox.setEnabled(true);
      }
    }
    else {
      // A key without a passphrase leaves nothing to enter or save, so the field and box are
      // cleared and disabled.
      myPassphraseField.setText(null);
      myPassphraseField.setEnabled(false);
      mySavePassphraseCheckbox.setSelected(false);
      mySavePassphraseCheckbox.setEnabled(false);
    }
  }

  /**
   * Starts from true, and returns false only when the path is a readable file that JSch loads as
   * an unencrypted key pair. A missing, unreadable or unparsable file, or a load that returns
   * null, keeps true.
   */
  private static boolean needsKeyPassphrase(@NotNull final String privateKeyPath) {
    boolean needsPassphrase = true;
    final File file = new File(privateKeyPath);
    if (file.isFile() && file.canRead()) {
      try {
        final KeyPair keyPair = KeyPair.load(new JSch(), file.getAbsolutePath());
        needsPassphrase = (keyPair == null || keyPair.isEncrypted());
      }
      catch (JSchException ignore) {
      }
    }
    return needsPassphrase;
  }

  /**
   * Non-protocol types have no credential widgets, so they return at once. PASSWORD shows only the
   * password row, KEY_PAIR shows the key file and passphrase rows, and any other value hides all
   * three. Each hidden field is cleared, so applyTo never stores stale secrets.
   */
  private void updateOnAuthTypeChange() {
    if (!((AccessType)myAccessTypeCombo.getSelectedItem()).isProtocolBased()) {
      return;
    }
    if (myAuthTypeCombo.getSelectedItem() == AuthType.PASSWORD) {
      myPasswordLabel.setVisible(true);
      myPasswordField.setVisible(true);
      mySavePasswordCheckBox.setVisible(showSaveCheckboxed());

      myPrivateKeyFileLabel.setVisible(false);
      myPrivateKeyFileField.setText(null);
      // Gives the password label the key label's preferred width, so the column keeps its
      // alignment while the key row is hidden.
      final int width = myPrivateKeyFileLabel.getPreferredSize().width;
      myPasswordLabel.setMinimumSize(new Dimension(width, myPasswordLabel.getMinimumSize().height));
      myPrivateKeyFileField.setVisible(false);

      myPassphraseLabel.setVisible(false);
      myPassphraseField.setText(null);
      myPassphraseField.setVisible(false);
      mySavePassphraseCheckbox.setVisible(false);
      mySavePassphraseCheckbox.setSelected(false);
    }
    else if (myAuthTypeCombo.getSelectedItem() == AuthType.KEY_PAIR) {
      // Switching to key-pair login discards the typed password and its save choice.
      myPasswordLabel.setVisible(false);
      myPasswordField.setText(null);
      myPasswordField.setVisible(false);
      mySavePasswordCheckBox.setSelected(false);
      mySavePasswordCheckBox.setVisible(false);

      myPrivateKeyFileLabel.setVisible(true);
      myPrivateKeyFileField.setVisible(true);
      myPassphraseLabel.setVisible(true);
      myPassphraseField.setVisible(true);
      mySavePassphraseCheckbox.setVisible(showSaveCheckboxed());

      // Re-enabled unconditionally here; updateNeedsPassphrase, run later by reset or by edits to
      // the key path, may disable it again.
      myPassphraseField.setEnabled(true);
      mySavePassphraseCheckbox.setEnabled(true);
    }
    else {
      // Reached for any other auth type, or when the combo has no selection yet.
      myPasswordLabel.setVisible(false);
      myPasswordField.setText(null);
      myPasswordField.setVisible(false);
      mySavePasswordCheckBox.setSelected(false);
      mySavePasswordCheckBox.setVisible(false);

      myPrivateKeyFileLabel.setVisible(false);
      myPrivateKeyFileField.setText(null);
      myPrivateKeyFileField.setVisible(false);
      myPassphraseLabel.setVisible(false);
      myPassphraseField.setText(null);
      myPassphraseField.setVisible(false);
      mySavePassphraseCheckbox.setVisible(false);
      mySavePassphraseCheckbox.setSelected(false);
    }
  }

  /**
   * Anonymous login forces the user name "anonymous", clears every secret and save box, and
   * selects PASSWORD. Unchecking the box clears the user name instead of restoring the old one.
   */
  private void updateOnAnonymousChange() {
    final boolean isAnonymous = myAnonymousCheckBox.isSelected();
    
    myUsernameField.setEnabled(!isAnonymous);

    myPasswordField.setEnabled(!isAnonymous);
    myPassphraseField.setEnabled(!isAnonymous);
    myPrivateKeyFileField.setEnabled(!isAnonymous);

    mySavePasswordCheckBox.setEnabled(!isAnonymous);
    mySavePassphraseCheckbox.setEnabled(!isAnonymous);
    myAuthTypeCombo.setEnabled(!isAnonymous);

    if (isAnonymous) {
      myUsernameField.setText("anonymous");
      myPasswordField.setText(null);
      mySavePasswordCheckBox.setSelected(false);
      myPrivateKeyFileField.setText(null);
      myPassphraseField.setText(null);
      mySavePassphraseCheckbox.setSelected(false);
      myAuthTypeCombo.setSelectedItem(AuthType.PASSWORD);
    }
    else {
      myUsernameField.setText(null);
    }
  }

  /**
   * Each access type sets its own labels and widgets in one branch; the common block after the
   * branches then sets visibility from isProtocolBased and isSftp.
   */
  private void updateOnAccessTypeChange() {
    boolean isSftp;
    boolean isProtocolBased;
    AccessType accessType = (AccessType)myAccessTypeCombo.getSelectedItem();
    if (accessType == AccessType.FTP) {
      isProtocolBased = true;
      isSftp = false;
      myHostLabel.setText(WDBundle.message("host.ftp"));
      myAuthTypeLabel.setVisible(false);
      myAuthTypeCombo.setVisible(false);
      // FTP supports only password login, so PASSWORD is forced and any key data is cleared.
      myAuthTypeCombo.setSelectedItem(AuthType.PASSWORD);

      myPrivateKeyFileField.setText(null);
      myPassphraseField.setText(null);
      mySavePassphraseCheckbox.setSelected(false);
      myUploadPanel.setVisible(true);
    }
    else if (accessType == AccessType.SFTP) {
      isProtocolBased = true;
      isSftp = true;
      myHostLabel.setText(WDBundle.message("host.sftp"));
      final boolean isAnonymous = myAnonymousCheckBox.isSelected();
      // SFTP has no anonymous mode, so the box is unchecked here; its action listener does not
      // fire on setSelected, hence the manual anonymous update.
      if (isAnonymous) {
        myAnonymousCheckBox.setSelected(false);
        updateOnAnonymousChange();
      }
      // SFTP is never anonymous, so the credential fields are enabled.
      myUsernameField.setEnabled(true);
      
      // After erasing's it or not depends from AuthType then
      myPasswordField.setEnabled(true);
      mySavePasswordCheckBox.setEnabled(true);
      
      myAuthTypeLabel.setVisible(true);
      myAuthTypeCombo.setVisible(true);
      myUploadPanel.setVisible(true);
      mySpacer3.setVisible(true);
    }
    else if (accessType == AccessType.FTPS) {
      isProtocolBased = true;
      isSftp = false;
      // FTPS, like FTP, forces PASSWORD and clears the key path and passphrase.
      myHostLabel.setText(WDBundle.message("host.ftps"));
      myAuthTypeLabel.setVisible(false);
      myAuthTypeCombo.setVisible(false);
      myAuthTypeCombo.setSelectedItem(AuthType.PASSWORD);

      myPrivateKeyFileField.setText(null);
      myPrivateKeyFileField.setVisible(false);

      myPassphraseField.setText(null);
      mySavePassphraseCheckbox.setSelected(false);
      myUploadPanel.setVisible(true);
    }
    else if (accessType == AccessType.MOUNT) {
      isProtocolBased = false;
      isSftp = false;
      myAuthTypeLabel.setVisible(false);
      myAuthTypeCombo.setVisible(false);
      myUploadPanel.setVisible(true);
      mySpacer3.setVisible(true);

      String url = myUrlField.getText();
      if (StringUtil.isEmptyOrSpaces(url) || "http://".equalsIgnoreCase(url)) {
        myUrlField.setText("http://localhost");
      }
    }
    else {
      // The remaining types have nothing to upload, so the whole upload panel is hidden, with the
      // same URL default as MOUNT.
      isProtocolBased = false;
      isSftp = false;
      myUploadPanel.setVisible(false);
      mySpacer3.setVisible(false);

      String url = myUrlField.getText();
      if (StringUtil.isEmptyOrSpaces(url) || "http://".equalsIgnoreCase(url)) {
        myUrlField.setText("http://localhost");
      }
    }

    myTestConnectionButton.setVisible(isProtocolBased);

    myHostLabel.setVisible(isProtocolBased);
    myHostField.setVisible(isProtocolBased);
    myPortLabel.setVisible(isProtocolBased);
    myPortField.setVisible(isProtocolBased);
    myRootFolderLabel.setVisible(isProtocolBased);
    myRootFolderField.setVisible(isProtocolBased);
    myAutodetectButton.setVisible(isProtocolBased);
    myUsernameLabel.setVisible(isProtocolBased);
    myUsernameField.setVisible(isProtocolBased);
    // Only FTP and FTPS offer anonymous login.
    myAnonymousCheckBox.setVisible(accessType == AccessType.FTP || accessType == AccessType.FTPS);

    myPasswordLabel.setVisible(isProtocolBased);
    myPasswordField.setVisible(isProtocolBased);

    myPassphraseLabel.setVisible(isSftp);
    myPassphraseField.setVisible(isSftp);

    mySavePasswordCheckBox.setVisible(isProtocolBased && showSaveCheckboxed());
    mySavePassphraseCheckbox.setVisible(isSftp && showSaveCheckboxed());

    myAdvancedOptionsButton.setVisible(isProtocolBased);

    // Shown for every protocol-based type here; the updateOnAuthTypeChange call below hides these
    // rows again unless KEY_PAIR is selected.
    myPrivateKeyFileLabel.setVisible(isProtocolBased);
    myPrivateKeyFileField.setVisible(isProtocolBased);

    myExplicitFTPSRadioButton.setVisible(accessType == AccessType.FTPS);
    myImplicitFTPSRadioButton.setVisible(accessType == AccessType.FTPS);
    mySpacer4.setVisible(accessType == AccessType.FTPS);

    //spacers
    mySpacer1.setVisible(isProtocolBased);
    mySpacer2.setVisible(isProtocolBased);

    myMountedFolderLabel.setVisible(!isProtocolBased);
    myMountedFolderField.setVisible(!isProtocolBased);

    if (isProtocolBased) {
      // Overwrites the port with the type's default on every call; this is why reset writes the
      // item's port only afterwards.
      myPortField.setText(String.valueOf(accessType.getDefaultPort()));
      myTestConnectionButton.setText(WDBundle.message("test.connection.button.label", accessType.getTitle()));

      // Replaces the root folder when it is empty or still equals the previous type's default, so
      // a custom path survives. For example, switching types while the root holds the old type's
      // default gives the new type's default.
      if (StringUtil.isEmpty(myRootFolderField.getText()) ||
          (myPreviousAccessType != null && myPreviousAccessType.getDefaultRootFolder().equals(myRootFolderField.getText()))) {
        myRootFolderField.setText(accessType.getDefaultRootFolder());
      }

      // Must come last, because the lines above show the password, key and passphrase rows
      // regardless of the auth type.
      updateOnAuthTypeChange();
    }

    myAccessTypeDescriptionLabel.setText(accessType.getDescription());
  }

  @Override
  public JComponent createComponent() {
    return myContentPane;
  }

  @Override
  public boolean isModified() {
    // Each later check runs only while nothing has differed yet, so the first difference found
    // decides the result.
    boolean modified;
    modified = !Comparing.equal(myItem.getUrl(), myUrlField.getText()) || (myItem.isProjectLevel() != myProjectLevelCheckBox.isSelected());

    if (!modified && (myItem.getAccessType() != myAccessTypeCombo.getSelectedItem() ||
                      !Comparing.strEqual(myItem.getHost(), getHost()) ||
                      !Comparing.strEqual(myItem.getLiteralPort(), myPortField.getText()) ||
                      myItem.isAnonymous() != myAnonymousCheckBox.isSelected())) {
      modified = true;
    }

    // Credentials are compared only when the item is not anonymous; the user name is compared
    // after trimming.
    if (!modified && !myItem.isAnonymous()) {
      Credentials credentials = myItem.getCredentials();
      modified = !Comparing.strEqual(credentials == null ? null : credentials.getUserName(),
                                     StringUtil.notNullize(myUsernameField.getText()).trim()) ||
                 myItem.getAuthType() != getSelectedAuthType() ||
                 !Comparing.strEqual(myItem.getPrivateKeyFile(), myPrivateKeyFileField.getText());
      if (!modified) {
        // The secret is read from the field chosen by the item's auth type, not the combo's.
        String password = new String(getPassword(myItem));
        modified = !Comparing.strEqual(credentials == null ? null : credentials.getPasswordAsString(), password);
      }
      if (!modified) {
        final boolean isFormPassSaved =myAuthTypeCombo.getSelectedItem() == AuthType.KEY_PAIR ? 
                                        mySavePassphraseCheckbox.isSelected() : mySavePasswordCheckBox.isSelected();
        // A memory-only item matching a checked save box means they disagree. For example,
        // isPassMemoryOnly true with "Save password" checked reports a change.
        modified = myItem.isPassMemoryOnly() == isFormPassSaved;
      }
    }
    if (!modified) {
      modified = !myAdvancedOptions.equals(myItem.getAdvancedOptions());
    }
    if (!modified) {
      // A null root folder on the item compares as "".
      modified = !Comparing.equal(StringUtil.notNullize(myItem.getRootFolder()), myRootFolderField.getText());
    }
    if (!modified) {
      modified = !Comparing.equal(StringUtil.notNullize(myItem.getMountedFolder()), StringUtil.notNullize(getMountedFolder()));
    }
    if (!modified) {
      modified = myItem.isFtpsExplicit() != myExplicitFTPSRadioButton.isSelected();
    }
    return modified;
  }

  @NotNull
  private AuthType getSelectedAuthType() {
    return (AuthType)myAuthTypeCombo.getSelectedItem();
  }

  @Override
  public void apply() {
    // Writes every field into the held item, credentials included.
    applyTo(myItem, true);
  }

  @Nullable
  private String getHost() {
    // Trailing slashes are trimmed, so "example.com/" is compared and stored as "example.com".
    String host = myHostField.getText();
    if (host != null) {
      host = UriUtil.trimTrailingSlashes(host);
    }
    return host;
  }

  /**
   * isApplyCredentials is forwarded to setCredentials and also controls erasing from the password
   * safe; getCurrentState passes false. Protocol-based types get host, port, auth and credentials.
   * Other types have those reset to defaults and keep a folder only for MOUNT.
   */
  public void applyTo(@NotNull SettingsDeployable serverConfig, boolean isApplyCredentials) {
    serverConfig.setUrl(myUrlField.getText());
    serverConfig.setIsProjectLevel(myProjectLevelCheckBox.isSelected());
    AccessType accessType = (AccessType)myAccessTypeCombo.getSelectedItem();

    serverConfig.setAccessType(accessType);
    if (accessType.isProtocolBased()) {
      serverConfig.setHost(getHost());
      serverConfig.setLiteralPort(myPortField.getText());
      serverConfig.setAuthType(getSelectedAuthType());
      // The key path is kept only for KEY_PAIR login and is null otherwise.
      serverConfig.setPrivateKeyFile(serverConfig.getAuthType() == AuthType.KEY_PAIR ? myPrivateKeyFileField.getText() : null);
      if (myAnonymousCheckBox.isSelected()) {
        serverConfig.setAnonymous(true);
        serverConfig.setCredentials(null, false, isApplyCredentials, false);
      } else {
        serverConfig.setAnonymous(false);
        char[] password = getPassword(serverConfig);
        final boolean memoryOnly = isMemoryOnly(serverConfig);
        // An empty secret that will not be saved is stored as null rather than as an empty array.
        if (memoryOnly && password.length == 0) {
          password = null;
        }
        String userName = StringUtil.nullize(myUsernameField.getText());
        final Credentials credentials = new Credentials(userName, password);
        serverConfig.setCredentials(credentials, memoryOnly, isApplyCredentials, false);
      }
      // Stores a clone, so further dialog edits to myAdvancedOptions do not reach this config.
      serverConfig.setAdvancedOptions(myAdvancedOptions.clone());
      serverConfig.setRootFolder(myRootFolderField.getText());
      serverConfig.setMountedFolder(null);
      serverConfig.setFtpsExplicit(myExplicitFTPSRadioButton.isSelected());
    }
    else {
      // Erase credentials from password safe
      if (isApplyCredentials) {
        // Only a real apply touches the password safe; building a state snapshot never erases
        // stored secrets.
        serverConfig.eraseCredentialsFromPasswordSafe();
      }
      serverConfig.setHost(null);
      serverConfig.setPort(0);
      serverConfig.setAnonymous(false);
      // The root folder falls back to a fresh FileTransferConfig's default.
      serverConfig.setRootFolder(new FileTransferConfig().getRootFolder());
      serverConfig.setAuthType(AuthType.PASSWORD);
      serverConfig.setPrivateKeyFile(null);
      serverConfig.setAdvancedOptions(new AdvancedOptionsConfig());

      if (accessType == AccessType.MOUNT) {
        serverConfig.setMountedFolder(getMountedFolder());
      }
      else {
        serverConfig.setMountedFolder(null);
      }
    }
  }

  @NotNull
  private char[] getPassword(@NotNull SettingsDeployable serverConfig) {
    // The field is chosen by the config's auth type. Any other type gives an empty array, so
    // callers never receive null.
    switch (serverConfig.getAuthType()) {
      case PASSWORD:
        return myPasswordField.getPassword();
      case KEY_PAIR:
        return myPassphraseField.getPassword();
      default:
        return new char[0];
    }
  }

  /**
   * An unchecked save box means the secret is kept in memory only; any other auth type is always
   * memory-only.
   */
  private boolean isMemoryOnly(@NotNull SettingsDeployable serverConfig) {
    switch (serverConfig.getAuthType()) {
      case PASSWORD:
        return !mySavePasswordCheckBox.isSelected();
      case KEY_PAIR:
        return !mySavePassphraseCheckbox.isSelected();
      default:
        return true;
    }
  }

  /**
   * Null or empty text is returned as-is. Otherwise the path is made absolute against the process
   * working directory, so "site" becomes that directory plus "/site".
   */
  public String getMountedFolder() {
    String s = myMountedFolderField.getText();
    if (StringUtil.isEmpty(s)) return s;
    return new File(s).getAbsolutePath();
  }

  /**
   * Receives the state built by fireChanged after each unmuted user edit.
   */
  public interface Listener extends EventListener {
    void changed(SettingsDeployable settings);
  }

  @Override
  public void reset() {
    // The order matters. The access type is set before the port, because updateOnAccessTypeChange
    // writes the default port. The anonymous state is set before credentials, because
    // updateOnAnonymousChange clears the user name. updateNeedsPassphrase runs after the key path
    // is set.
    myMuted = true;
    try {
      myUrlField.setText(myItem.getUrl());
      myProjectLevelCheckBox.setSelected(myItem.isProjectLevel());
      myRootFolderField.setText(myItem.getRootFolder());
      myHostField.setText(myItem.getHost());
      myPreviousHostValue = myHostField.getText();
      myAccessTypeCombo.setSelectedItem(myItem.getAccessType());
      updateOnAccessTypeChange();
      myPortField.setText(myItem.getLiteralPort());
      myAnonymousCheckBox.setSelected(myItem.isAnonymous());
      updateOnAnonymousChange();
      if (!myItem.isAnonymous()) {
        // Refreshes the item's credentials from the password safe before reading them.
        myItem.updateCredentialsFromPasswordSafe();
        final Credentials credentials = myItem.getCredentials();
        String userName = credentials == null ? "" : credentials.getUserName();
        myUsernameField.setText(userName);
        String password = credentials == null ? "" : credentials.getPasswordAsString();
        myPasswordField.setText(password);
        // Both fields get the same secret; updateOnAuthTypeChange below clears whichever one the
        // auth type does not use.
        myPassphraseField.setText(password);
        final boolean isStorePassword = !myItem.isPassMemoryOnly();
        mySavePasswordCheckBox.setSelected(isStorePassword);
        mySavePassphraseCheckbox.setSelected(isStorePassword);
      }

      myPrivateKeyFileField.setText(myItem.getPrivateKeyFile());
      AuthType item = myItem.getAuthType();
      myAuthTypeCombo.setSelectedItem(item);

      myAdvancedOptions = myItem.getAdvancedOptions().clone();

      myMountedFolderField.setText(myItem.getMountedFolder());

      updateOnAuthTypeChange();
      updateNeedsPassphrase();

      if (myItem.isFtpsExplicit()) {
        myExplicitFTPSRadioButton.setSelected(true);
      }
      else {
        myImplicitFTPSRadioButton.setSelected(true);
      }

      // Clears the timeout flag so the updateUi call that follows runs a full validation for the
      // new item.
      mySlowValidationTimedOut = false;
      updateUi();
    } finally {
      myMuted = false;
    }
  }

  @Override
  public void disposeUIResources() {
    Disposer.dispose(myDisposable);
  }

  public JComponent getPreferredFocusedComponent() {
    final JComponent[] fields =
      new JComponent[]{myHostField, myPortField, myRootFolderField, myUsernameField, myPasswordField, myPrivateKeyFileField, myPassphraseField,
        myMountedFolderField, myUrlField};
    for (JComponent field : fields) {
      String text = field instanceof TextFieldWithBrowseButton ? ((TextFieldWithBrowseButton)field).getText() : ((JTextField)field).getText();
      if (field == myUrlField && "http://".equals(text)) {
        // "http://" is not worth filling in
        text = null;
      }
      if (field.isEnabled() && field.isVisible() && StringUtil.isEmpty(text)) {
        return field instanceof TextFieldWithBrowseButton ? ((TextFieldWithBrowseButton)field).getTextField() : field;
      }
    }
    for (JComponent field : fields) {
      if (field.isVisible()) return field;
    }
    return fields[0];
  }

  /**
   * @return server object reflecting the current form state
   */
  @NotNull
  private SettingsDeployable updateUi() {
    // updateWarning returns null when skipped after a timeout; a fresh state is then built without
    // slow validation. Test, autodetect and root browse are enabled only when fast validation
    // finds no error, and Open only when the URL validates.
    SettingsDeployable serverConfig = updateWarning(false);
    if (serverConfig == null) {
      serverConfig = getCurrentState();
    }
    boolean canConnect = serverConfig.validateFastInternal(false) == null;
    myTestConnectionButton.setEnabled(canConnect);
    myAutodetectButton.setEnabled(canConnect);
    myRootFolderField.getButton().setEnabled(canConnect);
    myOpenUrlButton.setEnabled(serverConfig.validateUrl() == null);
    return serverConfig;
  }

  public void setForbiddenChildPath(final String forbiddenChildPath) {
    myForbiddenChildPath = forbiddenChildPath;
  }

  /**
   * Picks one message, checking in order: an empty user name on a non-anonymous protocol type,
   * then slow validation, then the forbidden-path rule, then non-blocking warnings. It then shows
   * or hides the label and the myFixLink link. It returns the state it validated, or null when
   * skipped because an earlier validation timed out.
   */
  @Nullable
  private SettingsDeployable updateWarning(final boolean forceSlow) {
    if (!forceSlow && mySlowValidationTimedOut) return null;
    String errorMessage = null;
    if (!myAnonymousCheckBox.isSelected() && StringUtil.isEmpty(myUsernameField.getText()) &&
        ((AccessType)myAccessTypeCombo.getSelectedItem()).isProtocolBased()) {
      errorMessage = WDBundle.message("username.is.empty");
    }
    SettingsDeployable currentState = getCurrentState();
    if (StringUtil.isEmpty(errorMessage)) {
      try {
        errorMessage = currentState.validateSlow(forceSlow ? -1 : VALIDATE_TIMEOUT);
        mySlowValidationTimedOut = false;
      }
      catch (TimeoutException e) {
        errorMessage = WDBundle.message("validation.took.more.than.expected");
        // The flag is set only by unforced runs, so a forced run that times out still shows the
        // message but keeps the link hidden.
        mySlowValidationTimedOut = !forceSlow;
      }
      // For example, mounted folder /srv/site and forbidden path /srv/site/project give an error,
      // while /srv/other gives none.
      if (StringUtil.isEmpty(errorMessage) && !StringUtil.isEmpty(myForbiddenChildPath)) {
        File mountedFolder = new File(getMountedFolder());
        File path = new File(myForbiddenChildPath);
        if (VfsUtilCore.isAncestor(mountedFolder, path, false)) {
          errorMessage = WDBundle.message("path.is.under.mounted.folder", mountedFolder);
        }
      }
    }
    if (StringUtil.isEmpty(errorMessage)) {
      try {
        errorMessage = getNonBlockingWarnings(currentState, forceSlow ? -1 : VALIDATE_TIMEOUT);
      }
      catch (TimeoutException e) {
        errorMessage = WDBundle.message("validation.took.more.than.expected");
        mySlowValidationTimedOut = !forceSlow;
      }
    }
    final String finalErrorMessage = errorMessage;
    // Label changes must happen on the dispatch thread. Off it, the update is posted with the
    // content pane's modality so it runs while a modal settings dialog is open.
    final Runnable updateRunnable = () -> {
      if (finalErrorMessage != null) {
        getMessageLabel().setText("<html>" + finalErrorMessage + "</html>");
        getMessageLabel().setVisible(true);
        getFixLink().setVisible(mySlowValidationTimedOut);
      }
      else {
        getMessageLabel().setText(null);
        getMessageLabel().setVisible(false);
        getFixLink().setVisible(false);
      }
    };
    if (ApplicationManager.getApplication().isDispatchThread()) {
      updateRunnable.run();
    } else {
      ApplicationManager.getApplication().invokeLater(updateRunnable, ModalityState.stateForComponent(myContentPane));
    }
    return currentState;
  }

  /**
   * The item's own non-blocking warning wins. Otherwise an SFTP config with a key file and an
   * empty secret is checked for a passphrase requirement, bounded by timeout, which may throw
   * TimeoutException.
   */
  private static String getNonBlockingWarnings(@NotNull SettingsDeployable currentState,
                                               final long timeout) throws TimeoutException {
    String msg = currentState.getNonBlockingWarnings();
    if (msg != null) {
      return msg;
    }
    if (currentState.getAccessType() == AccessType.SFTP && !StringUtil.isEmpty(currentState.getPrivateKeyFile())) {
      final Credentials credentials = currentState.getCredentials();
      OneTimeString password = credentials == null ? null : credentials.getPassword();
      if (StringUtil.isEmpty(password)) {
        boolean needsKeyPassphrase = Util.runWithTimeout(timeout, () -> needsKeyPassphrase(currentState.getPrivateKeyFile()));
        if (needsKeyPassphrase) {
          return "Provided private key requires a passphrase";
        }
      }
    }
    return null;
  }

  /**
   * Returns the label text, which updateWarning sets to null when there is no message and wraps in
   * <html> tags otherwise.
   */
  @Nullable
  public String getCurrentWarning() {
    return getMessageLabel().getText();
  }

  @Override
  public Icon getIcon(int flags) {
    // The icon follows the combo's type, not the applied item's.
    Icon icon = ((AccessType)myAccessTypeCombo.getSelectedItem()).getIcon();
    if (getCurrentWarning() != null) {
      return new LayeredIcon(
        new Icon[]{icon, AllIcons.General.WarningDecorator});
    }
    return icon;
  }

  /**
   * The listener is removed automatically when parentDisposable is disposed.
   */
  public void addListener(final Listener listener, final Disposable parentDisposable) {
    myEventDispatcher.addListener(listener, parentDisposable);
  }

  /**
   * Creates the form's components and lays them out, as the GUI designer's form of this class did.
   */
  private void $$$setupUI$$$() {
    // createUIComponents runs first because myFixLink is placed into the grid rows below.
    createUIComponents();
    myContentPane = new JPanel(new java.awt.GridBagLayout());
    myAccessTypeLabel = new JLabel("Type:");
    myAccessTypeCombo = new JComboBox<>();
    myAccessTypeDescriptionLabel = new JLabel();
    myProjectLevelCheckBox = new JBCheckBox("Visible only for this project");
    myHostLabel = new JLabel("Host:");
    myHostField = new JTextField();
    myPortLabel = new JLabel("Port:");
    // A five-column port field whose minimum size equals its preferred size, so the layout does
    // not squeeze it.
    myPortField = new JTextField(5);
    myPortField.setMinimumSize(myPortField.getPreferredSize());
    myExplicitFTPSRadioButton = new JRadioButton("Explicit");
    myImplicitFTPSRadioButton = new JRadioButton("Implicit");
    myRootFolderLabel = new JLabel("Root path:");
    myRootFolderField = new TextFieldWithBrowseButton.NoPathCompletion();
    myAutodetectButton = new JButton("Autodetect");
    myUsernameLabel = new JLabel("User name:");
    myUsernameField = new JTextField();
    myAnonymousCheckBox = new JCheckBox("Login as anonymous");
    myAuthTypeLabel = new JLabel("Authentication:");
    myAuthTypeCombo = new JComboBox<>();
    myPasswordLabel = new JLabel("Password:");
    myPasswordField = new JPasswordField();
    mySavePasswordCheckBox = new JCheckBox("Save password");
    myPrivateKeyFileLabel = new JLabel("Private key file:");
    myPrivateKeyFileField = new TextFieldWithBrowseButton();
    myPassphraseLabel = new JLabel("Key passphrase:");
    myPassphraseField = new JPasswordField();
    mySavePassphraseCheckbox = new JCheckBox("Save passphrase");
    myMountedFolderLabel = new JLabel("Folder:");
    myMountedFolderField = new TextFieldWithBrowseButton();
    myTestConnectionButton = new JButton("Test Connection");
    myAdvancedOptionsButton = new JButton("Advanced Options...");
    JLabel urlLabel = new JLabel("Web server URL:");
    myUrlField = new JTextField();
    myOpenUrlButton = new JButton("Open");
    myMessageLabel = new MultiLineLabel();
    mySpacer1 = new JPanel();
    mySpacer2 = new JPanel();
    mySpacer3 = new JPanel();
    mySpacer4 = new JPanel();
    myUploadPanel = new JPanel(new java.awt.GridBagLayout());
    myUploadPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Upload/download project files"));
    // Each inner array is one grid row of the upload panel. A row with a single component spans
    // four columns.
    JComponent[][] uploadRows = {
      {myHostLabel, myHostField, myPortLabel, myPortField},
      {mySpacer4, myExplicitFTPSRadioButton, myImplicitFTPSRadioButton},
      {myRootFolderLabel, myRootFolderField, myAutodetectButton},
      {mySpacer1},
      {myUsernameLabel, myUsernameField, myAnonymousCheckBox},
      {myAuthTypeLabel, myAuthTypeCombo},
      {myPasswordLabel, myPasswordField, mySavePasswordCheckBox},
      {myPrivateKeyFileLabel, myPrivateKeyFileField},
      {myPassphraseLabel, myPassphraseField, mySavePassphraseCheckbox},
      {mySpacer2},
      {myMountedFolderLabel, myMountedFolderField},
      {myTestConnectionButton, myAdvancedOptionsButton},
      {mySpacer3}};
    for (int row = 0; row < uploadRows.length; row++) {
      addRow(myUploadPanel, row, uploadRows[row]);
    }
    JComponent[][] rows = {
      {myAccessTypeLabel, myAccessTypeCombo},
      {myAccessTypeDescriptionLabel},
      {myProjectLevelCheckBox},
      {myUploadPanel},
      {urlLabel, myUrlField, myOpenUrlButton},
      {myMessageLabel},
      {myFixLink}};
    for (int row = 0; row < rows.length; row++) {
      addRow(myContentPane, row, rows[row]);
    }
    // An empty panel with vertical weight 1 below the last row absorbs extra height, keeping the
    // rows at the top.
    java.awt.GridBagConstraints filler = new java.awt.GridBagConstraints();
    filler.gridy = rows.length;
    filler.weighty = 1;
    myContentPane.add(new JPanel(), filler);
    myHostLabel.setLabelFor(myHostField);
    myPortLabel.setLabelFor(myPortField);
    myUsernameLabel.setLabelFor(myUsernameField);
    myPasswordLabel.setLabelFor(myPasswordField);
    myPassphraseLabel.setLabelFor(myPassphraseField);
    myMountedFolderLabel.setLabelFor(myMountedFolderField);
    myAccessTypeLabel.setLabelFor(myAccessTypeCombo);
    myAuthTypeLabel.setLabelFor(myAuthTypeCombo);
    urlLabel.setLabelFor(myUrlField);
  }

  /** Puts the components side by side in a row of the grid, the second one (a field) taking the spare width. */
  private static void addRow(JPanel panel, int row, JComponent... components) {
    // For example, a three-component row fills columns 0 to 2, and only column 1 stretches
    // horizontally with weight 1; a single component spans four columns and stretches.
    for (int column = 0; column < components.length; column++) {
      java.awt.GridBagConstraints constraints = new java.awt.GridBagConstraints();
      constraints.gridx = column;
      constraints.gridy = row;
      constraints.gridwidth = components.length == 1 ? 4 : 1;
      constraints.anchor = java.awt.GridBagConstraints.WEST;
      constraints.insets = new java.awt.Insets(2, 2, 2, 2);
      boolean grows = components.length == 1 || column == 1;
      constraints.fill = grows ? java.awt.GridBagConstraints.HORIZONTAL : java.awt.GridBagConstraints.NONE;
      constraints.weightx = grows ? 1 : 0;
      panel.add(components[column], constraints);
    }
  }

  private void createUIComponents() {
    // The link is created here because the layout code needs it before placing rows.
    myFixLink = new HoverHyperlinkLabel(WDBundle.message("revalidate"));
  }

  @NotNull
  public SettingsDeployable getCurrentState() {
    // A clone of the held item overwritten with the form values. Credentials are applied without
    // touching the password safe, so this can be called after every edit.
    SettingsDeployable currentState = myItem.clone();
    currentState.setAccessType(myItem.getAccessType());
    applyTo(currentState, false);
    return currentState;
  }

  /**
   * All label updates go through this accessor and getFixLink.
   */
  protected JLabel getMessageLabel() {
    return myMessageLabel;
  }

  protected HoverHyperlinkLabel getFixLink() {
    return myFixLink;
  }

  /**
   * Notified with no arguments when the access-type combo changes to a new value.
   */
  public interface AccessTypeChangeListener extends EventListener {
    void changed();
  }

}
