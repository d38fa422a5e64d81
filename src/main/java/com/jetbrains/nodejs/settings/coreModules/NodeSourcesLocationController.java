/*
 * Builds a titled Swing panel where the user chooses where Node.js core-module sources come from:
 * a download URL, a local .tar.gz/.tgz archive, or a local source-tree directory. Each choice is a
 * LocationOption that owns its input component and a radio button. The constructor stacks the
 * option components in a CardLayout and wires each radio button to show its card, update the
 * shared OK action and become the current option. validate() and getNodeCoreModuleFilesSupplier()
 * both delegate to whichever option is current. The download option probes two candidate URLs in a
 * background task and keeps OK disabled until that probe reports back on the event thread.
 */
package com.jetbrains.nodejs.settings.coreModules;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileTypeDescriptor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.SwingHelper;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the panel and the currently selected option. The constructor calls
 * guessDownloadUrlTextField, which asserts the event dispatch thread, so this class must be built
 * on that thread.
 */
public class NodeSourcesLocationController {
  private static final Logger LOG = Logger.getInstance(NodeSourcesLocationController.class);
  /**
   * Prefix for the log lines written while checking download URLs, so they can be picked out from
   * other log output.
   */
  private static final String CONTEXT_LABEL = "[attaching node.js sources] ";
  /** Where Node.js source archives are downloaded from: the nodejs.dist.url setting (or NODEJS_DIST_URL). */
  public static String distUrl() {
    return System.getProperty("nodejs.dist.url", System.getenv().getOrDefault("NODEJS_DIST_URL", "https://nodejs.org/dist"));
  }

  private final JPanel myCenterPanel;
  /**
   * Starts as the download option and is replaced in each radio button's action listener;
   * validate() and getNodeCoreModuleFilesSupplier() both read it.
   */
  private LocationOption myCurrentLocationOption;

  /**
   * okAction is shared by all options: switching options and finishing the URL probe both enable
   * or disable it.
   */
  public NodeSourcesLocationController(@NotNull String nodeVersion, @NotNull String nodeInterpreterPath, @NotNull final Action okAction) {
    final DownloadFromInternetOption downloadFromInternetOption = new DownloadFromInternetOption(nodeVersion);
    final List<LocationOption> locationOptions = ContainerUtil.newArrayList(downloadFromInternetOption,
                                                                            new ArchiveFileOption(),
                                                                            new DirectoryOption(nodeInterpreterPath));
    final JPanel locationsCardPanel = new JPanel(new CardLayout());
    final ButtonGroup buttonGroup = new ButtonGroup();
    for (final LocationOption option : locationOptions) {
      // The display name doubles as the CardLayout key used by show() below, so each option's
      // display name must be distinct or one card would replace another.
      locationsCardPanel.add(option.getComponent(), option.getDisplayName());

      final JBRadioButton radioButton = option.getRadioButton();
      radioButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          CardLayout cardLayout = (CardLayout)locationsCardPanel.getLayout();
          cardLayout.show(locationsCardPanel, option.getDisplayName());

          // Re-evaluates OK on every switch. The download option keeps it disabled while its probe
          // runs; the other two options enable it unconditionally, leaving the real checking to
          // validate().
          option.updateOkAction(okAction);
          myCurrentLocationOption = option;
        }
      });

      buttonGroup.add(radioButton);
    }

    // Selecting programmatically does not fire the ActionListener, so the current option is
    // assigned by hand below. The download card is already visible because it was added to the
    // CardLayout first.
    downloadFromInternetOption.getRadioButton().setSelected(true);
    // Puts the placeholder text in the URL field, disables OK and starts the background
    // availability check.
    downloadFromInternetOption.guessDownloadUrlTextField(nodeVersion, okAction);
    myCurrentLocationOption = downloadFromInternetOption;

    final List<Component> headerComponents = ContainerUtil.newArrayList();
    for (LocationOption option : locationOptions) {
      // Inserts a 5px strut only between buttons, never before the first one.
      if (!headerComponents.isEmpty()) {
        headerComponents.add(Box.createHorizontalStrut(5));
      }
      headerComponents.add(option.getRadioButton());
    }

    myCenterPanel = SwingHelper.newVerticalPanel(0,
                                                 SwingHelper.newHorizontalPanel(0, headerComponents),
                                                 Box.createVerticalStrut(5),
                                                 locationsCardPanel);
    myCenterPanel.setBorder(IdeBorderFactory.createTitledBorder("Node.js sources location"));
  }

  @Nullable
  public ValidationInfo validate() {
    // A null result means the current option's input is acceptable; otherwise the ValidationInfo
    // points at that option's text field.
    return myCurrentLocationOption.validate();
  }

  @NotNull
  public JComponent getComponent() {
    return myCenterPanel;
  }

  @NotNull
  public NodeCoreModuleFilesSupplier getNodeCoreModuleFilesSupplier() {
    // Builds a new supplier from the current field text on each call and does no checking itself,
    // so it relies on validate() having returned null first.
    return myCurrentLocationOption.getNodeCoreModuleFilesSupplier();
  }

  private static class DownloadFromInternetOption extends LocationOption {

    /**
     * Placeholder shown while the probe runs. validate() matches it exactly so that the
     * placeholder is reported as pending rather than as a malformed URL.
     */
    private static final String CHECKING_LABEL = "checking...";
    /**
     * Used as both the connect timeout and the read timeout of each HEAD request. invokeAny waits
     * 500 ms longer, 10500 ms in total.
     */
    private static final int MAX_WAIT_MILLIS = 10000;
    private final String myNodeVersion;
    private final JTextField myDownloadUrlTextField;
    private final JComponent myComponent;
    /**
     * True from the start of the guess until the event-thread callback clears it. It is written
     * and read only on the event thread.
     */
    private boolean myGuessing = false;

    private DownloadFromInternetOption(@NotNull String nodeVersion) {
      myNodeVersion = nodeVersion;
      myDownloadUrlTextField = new JTextField();
      // Read-only until the probe finishes, so the placeholder cannot be edited. The callback
      // makes the field editable afterwards.
      myDownloadUrlTextField.setEditable(false);
      myDownloadUrlTextField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
      myComponent = SwingHelper.newHorizontalPanel(0.5f, new JLabel("URL:"), Box.createHorizontalStrut(5), myDownloadUrlTextField);
    }

    @NotNull
    @Override
    public JComponent getComponent() {
      return myComponent;
    }

    @NotNull
    @Override
    public String getDisplayName() {
      return "Download from the Internet";
    }

    @Override
    public ValidationInfo validate() {
      final String downloadUrl = myDownloadUrlTextField.getText();
      if (CHECKING_LABEL.equals(downloadUrl)) {
        return new ValidationInfo("URL is checking for availability.", myDownloadUrlTextField);
      }

      if (downloadUrl.isEmpty()) {
        return new ValidationInfo("Download URL is empty.", myDownloadUrlTextField);
      }

      try {
        // Checks syntax only; reachability is not tested here. For example, "nodejs.org/dist" has
        // no protocol, so the constructor throws and this reports "Malformed URL".
        new URL(downloadUrl);
      }
      catch (MalformedURLException e) {
        return new ValidationInfo("Malformed URL", myDownloadUrlTextField);
      }

      return null;
    }

    @NotNull
    @Override
    public NodeCoreModuleFilesSupplier getNodeCoreModuleFilesSupplier() {
      // Uses whatever text the field holds, which after the probe is either the URL that responded
      // or the default URL.
      return new NodeCoreModuleFilesFromUrlSupplier(myDownloadUrlTextField.getText(), myNodeVersion);
    }

    public void guessDownloadUrlTextField(@NotNull final String nodeVersion, @NotNull final Action okAction) {
      ApplicationManager.getApplication().assertIsDispatchThread();
      // For version "10.0.0" this gives distUrl() + "/v10.0.0/node-v10.0.0.tar.gz", the
      // per-version folder layout.
      final String defaultUrl = distUrl() + "/v" + nodeVersion + "/node-v" + nodeVersion + ".tar.gz";
      // Sizes the field to the full URL before the shorter placeholder replaces its text.
      SwingHelper.setPreferredWidthToFitText(myDownloadUrlTextField, defaultUrl);
      myDownloadUrlTextField.setText(CHECKING_LABEL);
      myGuessing = true;
      okAction.setEnabled(false);
      // Runs the network checks off the event thread with no project and a cancellable progress
      // indicator.
      final Task task = new Task.Backgroundable(null, "Checking Node.js sources availability ...", true, null) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          final String availableUrl = findAvailableUrl(defaultUrl, nodeVersion);
          // Falls back to the default URL when neither candidate answers, so the placeholder is
          // always replaced.
          final String text = ObjectUtils.notNull(availableUrl, defaultUrl);
          // UI updates go back to the event thread. ModalityState.any() lets this run even while a
          // modal dialog is showing.
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              myGuessing = false;
              myDownloadUrlTextField.setText(text);
              myDownloadUrlTextField.setEditable(true);
              okAction.setEnabled(true);
            }
          }, ModalityState.any());
        }
      };
      ProgressManager.getInstance().run(task);
    }

    @Override
    public void updateOkAction(@NotNull Action okAction) {
      // Keeps OK disabled when the user switches back to this option while the probe is still
      // running.
      okAction.setEnabled(!myGuessing);
    }

    @Nullable
    private static String findAvailableUrl(@NotNull String defaultUrl, @NotNull String nodeVersion) {
      //ExecutorService's invokeAny method is used as an easier way for handling several concurrent checks that should
      // return the first action result, if there is one.
      ExecutorService executorService = new ThreadPoolExecutor(2, 2,
                                                               0L, TimeUnit.MILLISECONDS,
                                                               new SynchronousQueue<Runnable>(),
                                                               new ThreadFactoryBuilder()
                                                                 .setDaemon(false)
                                                                 .setNameFormat("node-url-checker-%d")
                                                                 .setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                                                                   @Override
                                                                   public void uncaughtException(Thread t, Throwable e) {
                                                                     LOG.error("Unexpected uncaught exception", e);
                                                                   }
                                                                 }).build());

      // The second candidate is the flat layout: for "10.0.0" it is distUrl() +
      // "/node-v10.0.0.tar.gz".
      final List<String> urls = Arrays.asList(defaultUrl, distUrl() + "/node-v" + nodeVersion + ".tar.gz");
      // Iterables.transform returns a lazy view; copying it builds the Callables once, before
      // invokeAny uses them.
      final List<Callable<String>> checks = ImmutableList.copyOf(Iterables.transform(urls, new Function<String, Callable<String>>() {
        @Override
        public Callable<String> apply(String url) {
          return createUrlAvailabilityCheck(url);
        }
      }));

      String foundUrl = null;
      try {
        // invokeAny returns the first check that completes without throwing and cancels the other.
        // If both throw, it raises ExecutionException; if 10500 ms pass first, it raises
        // TimeoutException. Every caught case leaves foundUrl null.
        foundUrl = executorService.invokeAny(checks, MAX_WAIT_MILLIS + 500, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) {
        LOG.error(CONTEXT_LABEL + "Unexpected interruption", e);
      }
      catch (ExecutionException e) {
        LOG.info(CONTEXT_LABEL + "Sources archive url is not found, setting default ...");
      }
      catch (TimeoutException e) {
        LOG.info(CONTEXT_LABEL + "Checking availability is timed out, setting default");
      }
      finally {
        // Interrupts any check that is still running and stops the pool, whatever the outcome.
        executorService.shutdownNow();
      }

      return foundUrl;
    }

    /**
     * The returned Callable yields urlStr when a HEAD request answers 200 with the reason phrase
     * "OK". Any other result throws, which makes invokeAny treat the check as failed.
     */
    private static Callable<String> createUrlAvailabilityCheck(@NotNull final String urlStr) {
      return new Callable<String>() {
        private void checkUrl() throws IOException {
          URL url = new URL(urlStr);
          URLConnection connection = url.openConnection();
          // https URLs pass this test because HttpsURLConnection extends HttpURLConnection. Other
          // schemes, such as file:, fail the check.
          if (connection instanceof HttpURLConnection) {
            HttpURLConnection httpConnection = (HttpURLConnection)connection;
            try {
              // HEAD fetches only headers, so the archive body is not downloaded just to test that
              // it exists.
              httpConnection.setRequestMethod("HEAD");
              httpConnection.setReadTimeout(MAX_WAIT_MILLIS);
              httpConnection.setConnectTimeout(MAX_WAIT_MILLIS);
              httpConnection.setUseCaches(false);
              httpConnection.setAllowUserInteraction(false);

              int responseCode = httpConnection.getResponseCode();
              String responseMessage = httpConnection.getResponseMessage();

              // Both the status code 200 and the exact message "OK" are required. A redirect or an
              // error code fails the check.
              if (responseCode != HttpURLConnection.HTTP_OK || !"OK".equals(responseMessage)) {
                throw new RuntimeException(
                  CONTEXT_LABEL + "url '" + urlStr + "' is not available (responseCode: " + responseCode + ", responseMessage: " + responseMessage +
                  ")");
              }
            } finally {
              // Disconnects whether the check passes or throws.
              httpConnection.disconnect();
            }
          } else {
            throw new RuntimeException(
              CONTEXT_LABEL + HttpURLConnection.class.getName() + " is expected for '" + urlStr + "', but got " + connection);
          }
        }

        private String formatElapsedTime(long startTimeNano) {
          long duration = System.nanoTime() - startTimeNano;
          // Converts nanoseconds to milliseconds with one decimal; for example, 1234567 ns gives
          // ", elapsed time: 1.2 ms".
          return String.format(", elapsed time: %.1f ms", duration/1e6);
        }

        @Override
        public String call() throws Exception {
          final long startTime = System.nanoTime();
          try {
            checkUrl();
            LOG.info(CONTEXT_LABEL + "url '" + urlStr + "' is available" + formatElapsedTime(startTime));
            return urlStr;
          }
          catch (RuntimeException re) {
            LOG.info("Got " + re.getClass().getName() + " - "+re.getMessage() + formatElapsedTime(startTime));
            throw re;
          }
          catch (Exception e) {
            LOG.info(CONTEXT_LABEL + "url '" + urlStr + "' is not available" + formatElapsedTime(startTime), e);
            throw e;
          }
        }
      };
    }
  }

  private static class ArchiveFileOption extends LocationOption {
    private final JTextField myTarGzFileTextField;
    private final JComponent myComponent;

    private ArchiveFileOption() {
      myTarGzFileTextField = new JTextField();
      final TextFieldWithBrowseButton textFieldWithBrowseButton = new TextFieldWithBrowseButton(myTarGzFileTextField);
      final String title = "Select Node.js Sources Archive Location";
      // The chooser accepts only tar.gz and tgz files, and the same descriptor drives path
      // completion in the text field.
      final FileChooserDescriptor descriptor = new FileTypeDescriptor(title, "tar.gz", "tgz");
      textFieldWithBrowseButton.addBrowseFolderListener(
        title, "Please select archive file (*.tar.gz or *.tgz)", null,
        descriptor,
        TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT
      );
      FileChooserFactory.getInstance().installFileCompletion(myTarGzFileTextField, descriptor, false, null);

      myComponent = SwingHelper.newHorizontalPanel(0.5f, new JLabel("File (*.tar.gz, *.tgz):"), Box.createHorizontalStrut(5), textFieldWithBrowseButton);
    }

    @NotNull
    @Override
    public JComponent getComponent() {
      return myComponent;
    }

    @NotNull
    @Override
    public String getDisplayName() {
      return "Archive file";
    }

    @Override
    public ValidationInfo validate() {
      final File file = new File(myTarGzFileTextField.getText());
      // Requires an absolute path to an existing regular file. An existing relative path is
      // rejected, and the extension is not checked here.
      if (file.isFile() && file.isAbsolute()) {
        return null;
      }

      return new ValidationInfo("Path to archive file is incorrect.", myTarGzFileTextField);
    }

    @NotNull
    @Override
    public NodeCoreModuleFilesSupplier getNodeCoreModuleFilesSupplier() {
      final File file = new File(myTarGzFileTextField.getText());
      return new NodeCoreModuleFilesFromArchiveFileSupplier(file);
    }
  }

  private static class DirectoryOption extends LocationOption {
    private final JTextField myDirectoryTextField;
    private final JComponent myComponent;

    private DirectoryOption(@NotNull String nodeInterpreterPath) {
      myDirectoryTextField = new JTextField();
      // Pre-fills the field only when the interpreter appears to sit inside a Node.js build tree;
      // otherwise the field starts empty.
      final String possibleDir = guessSourceRootDirectory(nodeInterpreterPath);
      if (possibleDir != null) {
        myDirectoryTextField.setText(possibleDir);
      }

      final TextFieldWithBrowseButton textFieldWithBrowseButton = new TextFieldWithBrowseButton(myDirectoryTextField);
      final String title = "Select Local Directory with Node.js Sources";
      final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
      textFieldWithBrowseButton.addBrowseFolderListener(
        title, null, null,
        descriptor,
        TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT
      );
      FileChooserFactory.getInstance().installFileCompletion(myDirectoryTextField, descriptor, false, null);

      myComponent = SwingHelper.newHorizontalPanel(0.5f,
                                                   new JLabel("Source root directory:"),
                                                   Box.createHorizontalStrut(5),
                                                   textFieldWithBrowseButton);
    }

    @Nullable
    private static String guessSourceRootDirectory(@NotNull String nodeInterpreterPath) {
      File file = new File(nodeInterpreterPath);
      if (!file.isFile()) {
        return null;
      }
      try {
        // Resolves symlinks, so a link such as a bin/node pointing into a build tree climbs from
        // the real file. If resolving fails, the original path is kept.
        file = file.getCanonicalFile();
      } catch (IOException ignored) {}

      File releaseDir = file.getParentFile();
      if (releaseDir == null) {
        return null;
      }
      File outDir = releaseDir.getParentFile();
      if (outDir == null) {
        return null;
      }
      File sourceRootDir = outDir.getParentFile();
      if (sourceRootDir != null && (new File(sourceRootDir, "lib")).isDirectory()) {
        return sourceRootDir.getAbsolutePath();
      }

      return null;
    }

    @NotNull
    @Override
    public JComponent getComponent() {
      return myComponent;
    }

    @NotNull
    @Override
    public String getDisplayName() {
      return "Directory";
    }

    @Override
    public ValidationInfo validate() {
      final File dir = new File(myDirectoryTextField.getText());
      // Accepts only an absolute, existing directory that has a lib subdirectory containing at
      // least one .js file directly inside it; subdirectories of lib are not searched.
      if (dir.isDirectory() && dir.isAbsolute()) {
        File libDir = new File(dir, "lib");
        if (!libDir.isDirectory()) {
          return new ValidationInfo("Node.js source files are expected to be in\n" + libDir.getAbsolutePath() + " directory.",
                                    myDirectoryTextField);
        }

        final String[] childNames = libDir.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            return name.endsWith(".js");
          }
        });
        // list() returns null when lib cannot be read, and that case is reported the same way as
        // an empty lib.
        if (childNames == null || childNames.length == 0) {
          return new ValidationInfo("No Node.js core module source files found.", myDirectoryTextField);
        }

        return null;
      }

      return new ValidationInfo("Path to source root directory is incorrect.", myDirectoryTextField);
    }

    @NotNull
    @Override
    public NodeCoreModuleFilesSupplier getNodeCoreModuleFilesSupplier() {
      final File dir = new File(myDirectoryTextField.getText());
      // Takes the field text as-is, without trimming, matching what validate() checked.
      return new NodeCoreModuleFilesFromDirectorySupplier(dir);
    }
  }

  /**
   * Base for the three options. getDisplayName() serves as both the radio button label and the
   * CardLayout card key.
   */
  private static abstract class LocationOption {
    private JBRadioButton myRadioButton;

    @NotNull
    public abstract JComponent getComponent();

    @NotNull
    public JBRadioButton getRadioButton() {
      // Created lazily and cached, so the listener wiring and the header row in the outer
      // constructor refer to the same button.
      if (myRadioButton == null) {
        myRadioButton = new JBRadioButton(getDisplayName());
      }
      return myRadioButton;
    }

    @NotNull
    public abstract String getDisplayName();

    @Nullable
    public abstract ValidationInfo validate();

    @NotNull
    public abstract NodeCoreModuleFilesSupplier getNodeCoreModuleFilesSupplier();

    /**
     * Enables OK unconditionally; only the download option overrides this, to respect its probe
     * state.
     */
    public void updateOkAction(@NotNull Action okAction) {
      okAction.setEnabled(true);
    }
  }
}
