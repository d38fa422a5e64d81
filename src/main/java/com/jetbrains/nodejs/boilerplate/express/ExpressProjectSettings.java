/*
 * Immutable value holding the inputs for generating an Express app: the node interpreter and npm
 * files, the express-generator version to run, and the chosen template and stylesheet engines. All
 * five are set once in the constructor and then only read through the getters.
 */
package com.jetbrains.nodejs.boilerplate.express;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * What the new Express app is made with: node, npm, the express-generator version and the engines it sets up.
 */
public class ExpressProjectSettings {
  private final File myNodeInterpreter;
  private final File myNpm;
  /**
   * The version object carries its own selected-by-default flag, which NodePackageVersionList
   * sets; this class only keeps the reference.
   */
  private final NodePackageVersion myExpressGeneratorVersion;
  private final ExpressTemplateEngine myTemplateEngine;
  private final ExpressStylesheetEngine myStylesheetEngine;

  /**
   * Each argument is stored as given, without copying or checking. A File never changes once made,
   * so these values stay fixed after construction.
   */
  public ExpressProjectSettings(@NotNull File nodeInterpreter,
                                @NotNull File npm,
                                @NotNull NodePackageVersion expressGeneratorVersion,
                                @NotNull ExpressTemplateEngine templateEngine,
                                @NotNull ExpressStylesheetEngine stylesheetEngine) {
    myNodeInterpreter = nodeInterpreter;
    myNpm = npm;
    myExpressGeneratorVersion = expressGeneratorVersion;
    myTemplateEngine = templateEngine;
    myStylesheetEngine = stylesheetEngine;
  }

  @NotNull
  public File getNodeInterpreter() {
    return myNodeInterpreter;
  }

  @NotNull
  public File getNpm() {
    return myNpm;
  }

  @NotNull
  public NodePackageVersion getExpressGeneratorVersion() {
    return myExpressGeneratorVersion;
  }

  @NotNull
  public ExpressTemplateEngine getTemplateEngine() {
    return myTemplateEngine;
  }

  @NotNull
  public ExpressStylesheetEngine getStylesheetEngine() {
    return myStylesheetEngine;
  }
}
