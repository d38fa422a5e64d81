package com.jetbrains.nodejs.boilerplate.express;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The view template engines express-generator can set up, with the command-line option that picks each (none for its
 * default, Jade).
 */
public enum ExpressTemplateEngine {
  JADE("Jade"),
  EJS("EJS", "--ejs"),
  HBS("Handlebars", "--hbs"),
  HOGAN("Hogan.js", "--hogan"),
  PUG("Pug", "--pug"),
  NO_VIEW("None", "--no-view");

  private final String myDisplayName;
  private final List<String> myOptions;

  ExpressTemplateEngine(@NotNull String displayName, @NotNull String... options) {
    myDisplayName = displayName;
    myOptions = List.of(options);
  }

  @NotNull
  public List<String> getOptions() {
    return myOptions;
  }

  @Override
  public String toString() {
    return myDisplayName;
  }
}
