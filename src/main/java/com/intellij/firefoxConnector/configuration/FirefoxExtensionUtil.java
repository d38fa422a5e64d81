/*
 * Checks that the IDE's Firefox extension is present in the configured Firefox profile at the
 * expected version, and installs or updates it if the user agrees. ensureFirefoxExtensionInstalled
 * is the entry point. It finds the first Firefox browser, asks for a profiles.ini file when no
 * extensions directory can be found, and on macOS works out which executable path to use. It then
 * compares the installed version with CURRENT_EXTENSION_VERSION and reports the outcome through
 * the returned promise. Installing unpacks the bundled archive into the profile, copies the
 * product icon into it and writes the product name into the menu overlay.
 */
package com.intellij.firefoxConnector.configuration;

import com.intellij.CommonBundle;
import com.intellij.firefoxConnector.CannotInstallExtensionException;
import com.intellij.firefoxConnector.FirefoxConnectorBundle;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.BrowserSpecificSettings;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.ide.browsers.firefox.FirefoxSettings;
import com.intellij.ide.browsers.firefox.FirefoxSettingsConfigurable;
import com.intellij.ide.browsers.firefox.FirefoxUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.ex.ApplicationInfoEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.StreamUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.io.ZipUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

public class FirefoxExtensionUtil {
  /**
   * Only an exact string match with this value counts as up to date. Any other installed version,
   * older or newer, leads to the update prompt.
   */
  private static final String CURRENT_EXTENSION_VERSION = "0.6.2";
  private static final Logger LOG = Logger.getInstance("#com.intellij.firefoxConnector.configuration.FirefoxExtensionUtil");

  /**
   * Name of the extension's folder inside the profile's extensions directory. A plain file with
   * this name is read as holding the path to the real extension directory.
   */
  @NonNls private static final String EXTENSION_ID = "firefox-connector@jetbrains.com";
  @NonNls private static final String EXTENSION_FILE_NAME = "jb.xpi";
  @NonNls private static final String DESCRIPTION_ELEMENT = "Description";
  @NonNls private static final String EM_NAMESPACE = "http://www.mozilla.org/2004/em-rdf#";
  @NonNls private static final String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  /**
   * Relative path, inside the unpacked extension, of the overlay whose PRODUCT_NAME placeholder is
   * replaced during install.
   */
  @NonNls private static final String MENU_FILE_PATH = "chrome/chromeFiles/content/browserOverlay.xul";
  @NonNls private static final String MAC_OS_DEFAULT_FIREFOX_EXECUTABLE_PATH = "/Applications/Firefox.app/Contents/MacOS/firefox-bin";

  private FirefoxExtensionUtil() {
  }

  /**
   * Scans the profile's extensions directory for the entry named EXTENSION_ID and reads the
   * version from its install.rdf. It returns null when there is no directory, no matching entry,
   * or an unreadable pointer file. Entries named EXTENSION_ID + ".xpi" are deleted, but only those
   * listed before the match, because the scan returns as soon as it finds the match.
   */
  @Nullable
  private static String getExtensionVersion(FirefoxSettings settings) {
    final File firefoxExtDir = FirefoxUtil.getFirefoxExtensionsDir(settings);
    if (firefoxExtDir == null || !firefoxExtDir.exists()) {
      return null;
    }
    final File[] files = firefoxExtDir.listFiles();
    if (files != null) {
      for (File f : files) {
        String name = f.getName();
        if (name.equals(EXTENSION_ID)) {
          File extensionDir = f;
          if (f.isFile()) {
            try {
              // The pointer file's content is trimmed so that a trailing newline does not end up
              // in the directory path.
              extensionDir = new File(FileUtil.loadFile(f).trim());
            }
            catch (IOException e) {
              LOG.info(e);
              return null;
            }
          }
          return getExtensionVersion(new File(extensionDir, "install.rdf"));
        }
        else if (name.equals(EXTENSION_ID + ".xpi")) {
          //noinspection ResultOfMethodCallIgnored
          f.delete();
        }
      }
    }
    return null;
  }

  /**
   * Reads the text of em:version under the root's rdf:Description element. It returns null if the
   * file is missing, if there is no Description child or version child, or if any parse error
   * occurs; a parse error is logged at info level, not thrown.
   */
  @Nullable
  public static String getExtensionVersion(File file) {
    if (!file.isFile()) {
      return null;
    }

    try {
      final Element rootElement = JDOMUtil.load(file);
      final Element descriptionElement = rootElement.getChild(DESCRIPTION_ELEMENT, Namespace.getNamespace(RDF_NAMESPACE));
      if (descriptionElement == null) {
        return null;
      }
      return descriptionElement.getChildText("version", Namespace.getNamespace(EM_NAMESPACE));
    }
    catch (Exception e) {
      LOG.info(e);
      return null;
    }
  }

  /**
   * Needs a resolvable extensions directory and the bundled archive; without either it fails
   * before touching the disk. The archive is extracted into extensionsBaseDir/EXTENSION_ID. Any
   * IOException is logged and rethrown as CannotInstallExtensionException carrying the original
   * message.
   */
  public static void installExtension(final FirefoxSettings settings) throws CannotInstallExtensionException {
    final File extensionsBaseDir = FirefoxUtil.getFirefoxExtensionsDir(settings);
    if (extensionsBaseDir == null) {
      throw new CannotInstallExtensionException(
        FirefoxConnectorBundle.message("error.message.cannot.install.extension.firefox.profiles.directory.not.found"));
    }

    final File extensionFile = getExtensionFile();
    if (!extensionFile.exists()) {
      throw new CannotInstallExtensionException(FirefoxConnectorBundle.message("error.message.extension.file.not.found.0", extensionFile.getAbsolutePath()));
    }
    try {
      LOG.debug("installing extension to " + extensionsBaseDir.getAbsolutePath());
      File extensionDir = new File(extensionsBaseDir, EXTENSION_ID);
      // The directory is created only when it is absent. The error message on failure names the
      // base directory, not the extension directory.
      if (!extensionDir.exists() && !extensionDir.mkdirs()) {
        throw new CannotInstallExtensionException(FirefoxConnectorBundle.message("error.message.cannot.create.directory", extensionsBaseDir.getAbsolutePath()));
      }
      ZipUtil.extract(extensionFile, extensionDir, null);
      // Both steps run after extraction because they write into, or edit, files the archive has
      // just placed there.
      copyProductIcon(extensionDir);
      substituteProductName(extensionDir);
      LOG.debug("extension installed");
    }
    catch (IOException e) {
      LOG.info(e);
      throw new CannotInstallExtensionException(FirefoxConnectorBundle.message("error.message.cannot.install.extension", e.getMessage()));
    }
  }

  /**
   * Does nothing when ApplicationManager has no application. A missing icon resource is only
   * logged, so installation continues without skin/icon.png.
   */
  private static void copyProductIcon(File extensionDir) throws IOException {
    if (ApplicationManager.getApplication() == null) {
      return;
    }

    String iconUrl = ApplicationInfoEx.getInstanceEx().getIconUrl();
    final InputStream inputStream = FirefoxExtensionUtil.class.getResourceAsStream(iconUrl);
    if (inputStream != null) {
      File iconFile = new File(extensionDir, "skin" + File.separator + "icon.png");
      // Parent directories are created because the skin folder may not exist in the extracted
      // archive.
      FileUtil.createParentDirs(iconFile);
      FileOutputStream output = new FileOutputStream(iconFile);
      try {
        StreamUtil.copyStreamContent(inputStream, output);
      }
      finally {
        output.close();
        inputStream.close();
      }
    }
    else {
      LOG.info("Application icon not found by path: " + iconUrl);
    }
  }

  /**
   * Replaces every PRODUCT_NAME occurrence in the overlay with the full product name and rewrites
   * the file in place. A missing overlay raises CannotInstallExtensionException directly, so
   * installExtension's IOException handler does not wrap it.
   */
  private static void substituteProductName(final File extensionDir) throws CannotInstallExtensionException, IOException {
    File menuFile = new File(extensionDir, FileUtil.toSystemDependentName(MENU_FILE_PATH));
    if (!menuFile.exists()) {
      throw new CannotInstallExtensionException(MENU_FILE_PATH + " not found");
    }

    final String oldText = FileUtil.loadFile(menuFile);
    final String newText = StringUtil.replace(oldText, "PRODUCT_NAME", ApplicationNamesInfo.getInstance().getFullProductName());
    // FileWriter writes with the platform default charset, while the file was read through
    // FileUtil.loadFile.
    final Writer out = new BufferedWriter(new FileWriter(menuFile));
    try {
      out.write(newText);
    }
    finally {
      out.close();
    }
  }

  /**
   * The archive is looked up under the pre-installed plugins path, in
   * JavaScriptDebugger/extensions/jb.xpi.
   */
  private static File getExtensionFile() {
    return new File(PathManager.getPreInstalledPluginsPath(),
                    FileUtil.toSystemDependentName("JavaScriptDebugger/extensions/" + EXTENSION_FILE_NAME));
  }

  /**
   * Resolves the returned promise with null when the extension is current or has just been
   * installed. It rejects the promise with a message when the user cancels or declines, or when
   * Firefox or the extension cannot be set up.
   */
  @NotNull
  public static Promise<Void> ensureFirefoxExtensionInstalled(@Nullable final Project project) {
    final WebBrowser browser = WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.FIREFOX);
    // The cast and the assert rely on a Firefox browser being registered and on its specific
    // settings being FirefoxSettings; the result of getFirstBrowser is not null-checked.
    final FirefoxSettings firefoxSettings = (FirefoxSettings)browser.getSpecificSettings();
    assert firefoxSettings != null;
    LOG.debug("Checking Firefox extension, profile = " + firefoxSettings.getProfile() + ", path = " + firefoxSettings.getProfilesIniPath());
    final AsyncPromise<Void> result = new AsyncPromise<Void>();
    // A null extensions directory means the profile could not be located from the current
    // profiles.ini setting, so the user is asked to pick that file.
    if (FirefoxUtil.getFirefoxExtensionsDir(firefoxSettings) == null) {
      final FileChooserDescriptor fileDescriptor = FirefoxSettingsConfigurable.createProfilesIniChooserDescriptor();
      fileDescriptor.setTitle(FirefoxConnectorBundle.message("dialog.title.select.profiles.ini.file"));
      fileDescriptor.setDescription(FirefoxConnectorBundle
                                      .message("chooser.description.profiles.ini.file.not.found.please.specify.path.to.it",
                                               ApplicationNamesInfo.getInstance().getFullProductName()));
      FileChooser.chooseFiles(fileDescriptor, project, null, new FileChooser.FileChooserConsumer() {
        @Override
        public void consume(List<VirtualFile> files) {
          // Only the first chosen file is used.
          firefoxSettings.setProfilesIniPath(files.get(0).getPath());
          if (FirefoxUtil.getFirefoxExtensionsDir(firefoxSettings) == null) {
            Messages.showErrorDialog(FirefoxConnectorBundle.message("error.message.cannot.find.firefox"), CommonBundle.getErrorTitle());
            result.setError("Cannot fin Firefox profiles directory");
          }
          else {
            // The new settings are stored only after the chosen profiles.ini has been shown to
            // lead to an extensions directory.
            WebBrowserManager.getInstance().setBrowserSpecificSettings(browser, firefoxSettings);
            ensureExtensionInstalled(project, browser, firefoxSettings, result);
          }
        }

        @Override
        public void cancelled() {
          result.setError("Cancelled");
        }
      });
    }
    else {
      ensureExtensionInstalled(project, browser, firefoxSettings, result);
    }
    return result;
  }

  /**
   * On macOS, decides which executable path to store before checking the extension; elsewhere,
   * null is passed and the browser path stays as it is. For example, a relative path "firefox",
   * with extra parameters that the open command cannot pass, leads to the default binary if it
   * exists and to a chooser if not.
   */
  private static void ensureExtensionInstalled(@Nullable final Project project, @NotNull final WebBrowser browser, @NotNull final FirefoxSettings firefoxSettings, @NotNull final AsyncPromise<Void> callback) {
    if (SystemInfo.isMac) {
      final String currentExecutablePath = browser.getPath();
      boolean canStartUsingOpenCommand = FirefoxExtensionUtil.canStartUsingOpenCommand(firefoxSettings);
      assert currentExecutablePath != null;
      // Either the open command can be used or the path is already absolute, so only one special
      // case below needs to rewrite the path.
      if (canStartUsingOpenCommand || currentExecutablePath.startsWith("/")) {
        // The default binary, launchable through open, is replaced by the family's execution path.
        if (canStartUsingOpenCommand && currentExecutablePath.equals(MAC_OS_DEFAULT_FIREFOX_EXECUTABLE_PATH)) {
          ensureExtensionInstalled(browser, firefoxSettings, browser.getFamily().getExecutionPath(), callback);
          return;
        }
      }
      else {
        // The current path is relative and open cannot be used, so a full path is needed, first
        // from the default location.
        File defaultExecutableFile = new File(MAC_OS_DEFAULT_FIREFOX_EXECUTABLE_PATH);
        if (defaultExecutableFile.exists()) {
          ensureExtensionInstalled(browser, firefoxSettings, FileUtil.toSystemIndependentName(defaultExecutableFile.getAbsolutePath()), callback);
          return;
        }
        else {
          final FileChooserDescriptor fileDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
          fileDescriptor.setTitle(FirefoxConnectorBundle.message("dialog.title.select.firefox.executable"));
          fileDescriptor.setDescription(FirefoxConnectorBundle.message(
            "dialog.description.javascript.debugger.need.to.pass.parameters.to.firefox.so.it.requires.full.path.to.firefox.executable"));
          FileChooser.chooseFiles(fileDescriptor, project, null, new FileChooser.FileChooserConsumer() {
            @Override
            public void consume(List<VirtualFile> files) {
              ensureExtensionInstalled(browser, firefoxSettings, files.get(0).getPath(), callback);
            }

            @Override
            public void cancelled() {
              callback.setError("Cancelled");
            }
          });
          // The return prevents the fall-through call below from running before the user has
          // chosen a file.
          return;
        }
      }
    }

    // Reached on other systems and on macOS paths that need no substitution; null leaves the
    // stored browser path unchanged.
    ensureExtensionInstalled(browser, firefoxSettings, null, callback);
  }

  /**
   * A non-null executablePath is saved to the browser with setBrowserPath before the check. The
   * finally block rejects the promise with an empty message whenever the check did not resolve it,
   * whether through a declined dialog, a failed install, or an exception, so no path through here
   * leaves it pending.
   */
  private static void ensureExtensionInstalled(@NotNull WebBrowser browser, @NotNull FirefoxSettings firefoxSettings, @Nullable String executablePath, @NotNull AsyncPromise<Void> callback) {
    try {
      if (executablePath != null) {
        WebBrowserManager.getInstance().setBrowserPath(browser, executablePath, true);
      }
      if (ensureExtensionInstalled(firefoxSettings)) {
        callback.setResult(null);
      }
    }
    finally {
      if (callback.getState() == Promise.State.PENDING) {
        callback.setError("");
      }
    }
  }

  /**
   * Returns true when the extension is already current or was just installed. It returns false
   * when the user declines, or after an install error has been shown in a dialog.
   */
  private static boolean ensureExtensionInstalled(@NotNull FirefoxSettings firefoxSettings) {
    try {
      final String version = getExtensionVersion(firefoxSettings);
      if (version == null) {
        LOG.debug("firefox extension not found for " + firefoxSettings.getProfile() + " profile");
        if (Messages.showOkCancelDialog(FirefoxConnectorBundle.message("message.info.install.extension",
                                                                       ApplicationNamesInfo.getInstance().getFullProductName()),
                                        FirefoxConnectorBundle.message("dialog.title.install.extension"),
                                        Messages.getInformationIcon()) != Messages.OK) {
          return false;
        }
        installExtension(firefoxSettings);
      }
      else if (version.equals(CURRENT_EXTENSION_VERSION)) {
        LOG.debug("Firefox extension of version " + version + " found");
      }
      else {
        LOG.debug("firefox extension installed for " + firefoxSettings.getProfile() + " profile has version " + version +
                  ", but " + CURRENT_EXTENSION_VERSION + " expected");
        if (Messages.showOkCancelDialog(FirefoxConnectorBundle.message("message.info.update.extension",
                                                                       ApplicationNamesInfo.getInstance().getFullProductName()),
                                        FirefoxConnectorBundle.message("dialog.title.install.extension"),
                                        Messages.getInformationIcon()) != Messages.OK) {
          return false;
        }
        installExtension(firefoxSettings);
      }
    }
    catch (CannotInstallExtensionException e) {
      Messages.showErrorDialog(e.getMessage(), CommonBundle.getErrorTitle());
      return false;
    }
    return true;
  }

  /**
   * The open command is usable when Firefox gets no additional parameters, or when BrowserUtil
   * reports that open can pass arguments.
   */
  private static boolean canStartUsingOpenCommand(BrowserSpecificSettings firefoxSettings) {
    return firefoxSettings.getAdditionalParameters().isEmpty() || BrowserUtil.isOpenCommandSupportArgs();
  }
}
