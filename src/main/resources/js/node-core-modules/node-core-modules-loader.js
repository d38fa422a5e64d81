// Started by the IDE with node's debugger on: loads the core modules named as arguments, says so on
// stdout, and stays alive while the IDE reads their sources over the debug protocol.
process.argv.slice(2).forEach(function (name) {
  try {
    require(name);
  }
  catch (e) {
    // a module this node does not have
  }
});
console.log('@debugger: core modules has been loaded, ready for communication');
setInterval(function () {}, 1000);
