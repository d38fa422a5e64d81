/*
 * Provides the Express template to the new-project wizard: its name, description, icon, settings
 * peer and generation step. generateProject runs three processes in order: npm install of the
 * generator into a temporary folder, the generator's own script under the chosen Node interpreter,
 * then npm install in the app folder. Each runs through run, which turns a timeout or a nonzero
 * exit into an ExecutionException. Any failure reaches the caller as a RuntimeException, and the
 * temporary folder is deleted whether or not generation succeeds.
 */
package com.jetbrains.nodejs.boilerplate.express;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.WebProjectTemplate;
import com.jetbrains.nodejs.util.CommandLineUtil;

import icons.NodeJSIcons;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The "Node.js Express App" project: express-generator of the chosen version, installed in a temporary folder, makes
 * the app in the project folder with the chosen engines, then npm installs the app's dependencies.
 */
public class ExpressProjectGenerator extends WebProjectTemplate<ExpressProjectSettings> {
  /**
   * Five minutes is 300000 ms, and each of the three processes gets this long on its own.
   */
  private static final int TIMEOUT_MS = (int)TimeUnit.MINUTES.toMillis(5);

  @Override
  public String getName() {
    return "Node.js Express App";
  }

  @Override
  public String getDescription() {
    return "<html>Creates a Node.js Express application with express-generator</html>";
  }

  @Override
  public Icon getIcon() {
    return NodeJSIcons.Nodejs_16;
  }

  @Override
  public GeneratorPeer<ExpressProjectSettings> createPeer() {
    return new ExpressProjectPeer();
  }

  @Override
  public void generateProject(@NotNull Project project,
                              @NotNull VirtualFile baseDir,
                              @NotNull ExpressProjectSettings settings,
                              @NotNull Module module) {
    // The project's base folder is both where the app is written and the generator's work
    // directory.
    File appDir = new File(baseDir.getPath());
    try {
      File generatorDir = FileUtil.createTempDirectory("express-generator", null, false);
      try {
        // npm's name@version form pins the generator to the version chosen in the settings.
        run(npm(settings, generatorDir, "install", "express-generator@" + settings.getExpressGeneratorVersion().getRawVersion()));
        GeneralCommandLine generate = new GeneralCommandLine(settings.getNodeInterpreter().getAbsolutePath(), findCli(generatorDir).getPath());
        generate.addParameters(options(settings.getTemplateEngine(), settings.getStylesheetEngine()));
        // --force lets the generator write into a folder that is not empty, as the new project's
        // base folder may be.
        generate.addParameters("--force", appDir.getAbsolutePath());
        generate.setWorkDirectory(appDir);
        run(generate);
      }
      finally {
        // The finally block removes the temporary install even when installing or generating
        // throws.
        FileUtil.delete(generatorDir);
      }
      // The app's dependencies are installed only after generation succeeded.
      run(npm(settings, appDir, "install"));
    }
    catch (IOException | ExecutionException e) {
      throw new RuntimeException("Cannot create the Express app: " + e.getMessage(), e);
    }
    // The processes wrote files behind the VFS's back; this synchronous, recursive refresh makes
    // them visible.
    baseDir.refresh(false, true);
  }

  /** express-generator's options for the engines: none for its defaults (Jade, plain CSS), e.g. --ejs --css less. */
  @NotNull
  private static List<String> options(@NotNull ExpressTemplateEngine templateEngine, @NotNull ExpressStylesheetEngine stylesheetEngine) {
    List<String> options = new ArrayList<>();
    if (templateEngine != ExpressTemplateEngine.JADE) {
      // Any constant other than JADE is lowercased with underscores turned into hyphens, so a
      // constant FOO_BAR gives --foo-bar.
      options.add("--" + templateEngine.name().toLowerCase(Locale.ROOT).replace('_', '-'));
    }
    if (stylesheetEngine != ExpressStylesheetEngine.PLAIN_CSS) {
      options.add("--css");
      // The style engine is lowercased only and goes as a separate argument after --css.
      options.add(stylesheetEngine.name().toLowerCase(Locale.ROOT));
    }
    return options;
  }

  @NotNull
  private static GeneralCommandLine npm(@NotNull ExpressProjectSettings settings, @NotNull File workingDir, @NotNull String... args) {
    return CommandLineUtil.createNpmCommandLine(workingDir, settings.getNodeInterpreter(), settings.getNpm(), List.of(args));
  }

  private static void run(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    ProcessOutput output = CommandLineUtil.execute(commandLine, TIMEOUT_MS, null);
    // A timeout fails the step even when the exit code reads zero, and stderr is added to the
    // message.
    if (output.isTimeout() || output.getExitCode() != 0) {
      throw new ExecutionException("'" + commandLine.getCommandLineString() + "' failed with exit code " + output.getExitCode() + "\n"
                                   + output.getStderr());
    }
  }

  /** The script express-generator names as its command in its package.json. */
  @NotNull
  private static File findCli(@NotNull File generatorDir) throws IOException {
    File packageDir = new File(generatorDir, "node_modules/express-generator");
    // The bin field of package.json is either one script path or an object that maps command names
    // to paths.
    JsonElement bin = JsonParser.parseString(Files.readString(new File(packageDir, "package.json").toPath(), StandardCharsets.UTF_8))
      .getAsJsonObject().get("bin");
    if (bin == null) {
      throw new IOException("express-generator names no command in " + packageDir);
    }
    List<String> scripts = new ArrayList<>();
    if (bin.isJsonPrimitive()) {
      scripts.add(bin.getAsString());
    }
    else {
      bin.getAsJsonObject().entrySet().forEach(e -> scripts.add(e.getValue().getAsString()));
    }
    // With an object, the first entry's path is taken, relative to the package folder. An empty
    // object leaves no script, and get(0) throws.
    return new File(packageDir, scripts.get(0));
  }
}
