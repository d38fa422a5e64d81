// The Node.js console, declared for code insight only.

var console = {
  log: function(data) {},
  info: function(data) {},
  warn: function(data) {},
  error: function(data) {},
  dir: function(obj, options) {},
  time: function(label) {},
  timeEnd: function(label) {},
  trace: function(message) {},
  assert: function(value, message) {}
};
