// The service messages of a test tree, in the form the IDE's test console reads: one ##teamcity[...] line each.
// Suites and tests are known by their node id; the root of the tree has node id 0.
'use strict';

function escape(value) {
  return String(value).replace(/[|'\[\]\n\r]/g, c => '|' + (c === '\n' ? 'n' : c === '\r' ? 'r' : c));
}

function message(name, attributes) {
  let text = '##teamcity[' + name;
  for (const [key, value] of Object.entries(attributes)) {
    if (value !== undefined && value !== null) {
      text += ' ' + key + "='" + escape(value) + "'";
    }
  }
  return text + ']\n';
}

module.exports = {
  suiteStarted: (nodeId, parentNodeId, name) => message('testSuiteStarted', {name, nodeId, parentNodeId}),
  suiteFinished: (nodeId, name) => message('testSuiteFinished', {name, nodeId}),
  testStarted: (nodeId, parentNodeId, name) => message('testStarted', {name, nodeId, parentNodeId}),
  testFailed: (nodeId, name, failureMessage, details) => message('testFailed', {name, nodeId, message: failureMessage, details}),
  testIgnored: (nodeId, name, reason) => message('testIgnored', {name, nodeId, message: reason}),
  testFinished: (nodeId, name, durationMs) => message('testFinished', {name, nodeId, duration: Math.round(durationMs || 0)}),
};
