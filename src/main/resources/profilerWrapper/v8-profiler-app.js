// Runs the application with the v8-profiler package loaded, and takes heap snapshots on the commands that the IDE
// sends to the inner port on this machine: "snapshot FILE" writes one to FILE, "stop" closes the port.
var profiler = require('{v8-path}');
var fs = require('fs');
var net = require('net');

var server = net.createServer(function (socket) {
  var input = '';
  socket.on('data', function (data) {
    input += data;
    var end = input.indexOf('\n');
    if (end < 0) return;
    var command = input.substring(0, end).trim();
    if (command === 'stop') {
      socket.end('ok\n');
      server.close();
    }
    else if (command.indexOf('snapshot ') === 0) {
      var snapshot = profiler.takeSnapshot();
      snapshot.export(function (error, result) {
        if (!error) fs.writeFileSync(command.substring('snapshot '.length), result);
        snapshot.delete();
        socket.end((error ? String(error) : 'ok') + '\n');
      });
    }
    else {
      socket.end('unknown command: ' + command + '\n');
    }
  });
});
server.listen({port}, '127.0.0.1');
server.unref();

require('{app-path}');
