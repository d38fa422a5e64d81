// The reporter that Mocha runs of the IDE use (mocha --reporter PATH): reports each suite and test to the test console.
'use strict';
const tree = require('../base-test-reporter');

function MochaIntellijReporter(runner) {
  const ids = new Map();
  const idOf = runnable => {
    if (!ids.has(runnable)) {
      ids.set(runnable, ids.size + 1);
    }
    return ids.get(runnable);
  };
  const parentIdOf = runnable => runnable.parent && !runnable.parent.root ? idOf(runnable.parent) : 0;
  const write = text => process.stdout.write(text);

  runner.on('suite', suite => {
    if (!suite.root) {
      write(tree.suiteStarted(idOf(suite), parentIdOf(suite), suite.title));
    }
  });
  runner.on('suite end', suite => {
    if (!suite.root) {
      write(tree.suiteFinished(idOf(suite), suite.title));
    }
  });
  runner.on('test', test => write(tree.testStarted(idOf(test), parentIdOf(test), test.title)));
  runner.on('pending', test => {
    write(tree.testStarted(idOf(test), parentIdOf(test), test.title));
    write(tree.testIgnored(idOf(test), test.title, ''));
  });
  runner.on('fail', (runnable, error) => {
    // a failed hook has no test of its own: it is reported as one
    if (runnable.type === 'hook') {
      write(tree.testStarted(idOf(runnable), parentIdOf(runnable), runnable.title));
    }
    write(tree.testFailed(idOf(runnable), runnable.title, error && error.message || String(error), error && error.stack));
    if (runnable.type === 'hook') {
      write(tree.testFinished(idOf(runnable), runnable.title, runnable.duration));
    }
  });
  runner.on('test end', test => write(tree.testFinished(idOf(test), test.title, test.duration)));
}

module.exports = MochaIntellijReporter;
