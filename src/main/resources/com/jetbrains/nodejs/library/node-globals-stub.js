// Node.js globals, declared for code insight only.

/** The global namespace object. */
var global = {};

/** The current Node.js process. */
var process = {
  argv: [],
  env: {},
  pid: 0,
  platform: "",
  version: "",
  versions: {},
  cwd: function() {},
  exit: function(code) {},
  nextTick: function(callback) {},
  on: function(event, listener) {},
  stdout: {},
  stderr: {},
  stdin: {}
};

/** The file name of the current module. */
var __filename = "";

/** The directory name of the current module. */
var __dirname = "";

/** The current module. */
var module = {
  exports: {},
  id: "",
  filename: "",
  loaded: false,
  parent: null,
  children: []
};

/** The current module's exports. */
var exports = {};

/**
 * Loads a module.
 * @param {string} id
 */
function require(id) {}
require.resolve = function(request) {};
require.cache = {};
