// Stands in for node up to 7 in tests: takes --debug=PORT, answers the V8 debugger protocol there
// (a "scripts" request gives the core modules with their sources, in node's module wrapper), and
// runs the script named after it with the remaining arguments.
const net = require('net');
const path = require('path');
const args = process.argv.slice(2);
const port = Number(args.shift().replace('--debug=', ''));
const natives = process.binding('natives');
const WRAPPER = ['(function (exports, require, module, __filename, __dirname) { ', '\n});'];

function send(socket, message) {
  const body = Buffer.from(JSON.stringify(message));
  socket.write('Content-Length: ' + body.length + '\r\n\r\n');
  socket.write(body);
}

net.createServer(socket => {
  socket.write('Type: connect\r\nV8-Version: 5.1.281\r\nProtocol-Version: 1\r\nEmbedding-Host: node v6.17.1\r\nContent-Length: 0\r\n\r\n');
  let buffer = Buffer.alloc(0);
  socket.on('data', data => {
    buffer = Buffer.concat([buffer, data]);
    let end;
    while ((end = buffer.indexOf('\r\n\r\n')) >= 0) {
      const length = Number(/Content-Length: (\d+)/.exec(buffer.slice(0, end).toString())[1]);
      if (buffer.length < end + 4 + length) {
        return;
      }
      const request = JSON.parse(buffer.slice(end + 4, end + 4 + length).toString());
      buffer = buffer.slice(end + 4 + length);
      const body = Object.keys(natives).map(id => ({name: id + '.js', source: WRAPPER[0] + natives[id] + WRAPPER[1]}));
      send(socket, {seq: 1, request_seq: request.seq, type: 'response', command: request.command, success: true, body: body});
    }
  });
}).listen(port, '127.0.0.1', () => {
  process.argv = [process.argv[0]].concat(args);
  require(path.resolve(args[0]));
});
