package com.jetbrains.nodejs.boilerplate.express;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The stylesheet engines express-generator can set up, with the command-line options that pick each (none for plain CSS).
 */
public enum ExpressStylesheetEngine {
  PLAIN_CSS("Plain CSS"),
  STYLUS("Stylus", "--css", "stylus"),
  LESS("LESS", "--css", "less"),
  COMPASS("Compass", "--css", "compass"),
  SASS("Sass", "--css", "sass");

  private final String myDisplayName;
  private final List<String> myOptions;

  ExpressStylesheetEngine(@NotNull String displayName, @NotNull String... options) {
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
