'use strict';
// Loaded through NODE_OPTIONS (--require) by each node process of a Docker Compose service that is debugged: the process opens its
// inspector on the first free port of the published range JB_DEBUG_START_PORT..JB_DEBUG_END_PORT, then loads the debugger's own
// connector JB_DEBUG_FILE.
const inspector = require('inspector');

if (!inspector.url()) {
  for (let port = Number(process.env.JB_DEBUG_START_PORT); port <= Number(process.env.JB_DEBUG_END_PORT); port++) {
    try {
      inspector.open(port, '0.0.0.0');
      break;
    }
    catch (e) {
      // the port is taken by another process of the service: try the next one
    }
  }
}
if (process.env.JB_DEBUG_FILE) {
  require(process.env.JB_DEBUG_FILE);
}
