// The reporter that runs of node's test runner in the IDE use (node --test --test-reporter URL): reports each suite and
// test to the test console. Node reports a test's start and end in the order the tests are defined; a test whose child
// starts is a suite. Tests that a name pattern leaves out are not reported when the run filters by name.
'use strict';
const tree = require(process.env._JETBRAINS_BASE_TEST_REPORTER_ABSOLUTE_PATH);

const NAME_PATTERN_SKIP = 'test name does not match pattern';

module.exports = async function* nodejsTestRunnerIntellijReporter(source) {
  const filtered = process.env._JETBRAINS_TEST_NAME_PATTERN_FILTRATION === 'true';
  const open = [];
  let lastId = 0;
  for await (const event of source) {
    const data = event.data;
    switch (event.type) {
      case 'test:start': {
        const parent = data.nesting > 0 ? open[data.nesting - 1] : undefined;
        if (parent && !parent.suite) {
          parent.suite = true;
          yield tree.suiteStarted(parent.id, parent.parentId, parent.name);
        }
        open[data.nesting] = {id: ++lastId, parentId: parent ? parent.id : 0, name: data.name, suite: false};
        break;
      }
      case 'test:pass':
      case 'test:fail': {
        let node = open[data.nesting];
        if (!node || node.name !== data.name) {
          const parent = data.nesting > 0 ? open[data.nesting - 1] : undefined;
          node = {id: ++lastId, parentId: parent ? parent.id : 0, name: data.name, suite: false};
        }
        open[data.nesting] = undefined;
        if (filtered && data.skip === NAME_PATTERN_SKIP) {
          break;
        }
        if (node.suite) {
          yield tree.suiteFinished(node.id, node.name);
          break;
        }
        yield tree.testStarted(node.id, node.parentId, node.name);
        if (data.skip !== undefined || data.todo !== undefined) {
          const reason = data.skip !== undefined ? data.skip : data.todo;
          yield tree.testIgnored(node.id, node.name, typeof reason === 'string' ? reason : '');
        }
        else if (event.type === 'test:fail') {
          const error = data.details.error;
          const cause = error && error.cause !== undefined ? error.cause : error;
          yield tree.testFailed(node.id, node.name, cause && cause.message || String(cause), cause && cause.stack);
        }
        yield tree.testFinished(node.id, node.name, data.details.duration_ms);
        break;
      }
      case 'test:stdout':
      case 'test:stderr':
        yield data.message;
        break;
    }
  }
};
