package com.jetbrains.nodejs.boilerplate.express;

/**
 * The view template engines express-generator can set up; Jade is its default.
 */
public enum ExpressTemplateEngine {
  /**
   * Lower case with '_' as '-' gives the option, e.g. --hbs or --no-view.
   */
  JADE, EJS, HBS, HOGAN, PUG, NO_VIEW
}
