package com.jetbrains.nodejs.boilerplate.express;

/**
 * The stylesheet engines express-generator can set up; plain CSS is its default.
 */
public enum ExpressStylesheetEngine {
  /**
   * The lower-case name is the --css value, e.g. --css stylus.
   */
  PLAIN_CSS, STYLUS, LESS, COMPASS, SASS
}
