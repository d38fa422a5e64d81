// The Node.js Buffer class, declared for code insight only.

/**
 * Raw binary data.
 * @constructor
 */
function Buffer(arg, encodingOrOffset, length) {}
Buffer.from = function(value, encodingOrOffset, length) {};
Buffer.alloc = function(size, fill, encoding) {};
Buffer.allocUnsafe = function(size) {};
Buffer.isBuffer = function(obj) {};
Buffer.isEncoding = function(encoding) {};
Buffer.byteLength = function(string, encoding) {};
Buffer.concat = function(list, totalLength) {};
Buffer.prototype.length = 0;
Buffer.prototype.write = function(string, offset, length, encoding) {};
Buffer.prototype.toString = function(encoding, start, end) {};
Buffer.prototype.toJSON = function() {};
Buffer.prototype.equals = function(otherBuffer) {};
Buffer.prototype.copy = function(targetBuffer, targetStart, sourceStart, sourceEnd) {};
Buffer.prototype.slice = function(start, end) {};
Buffer.prototype.fill = function(value, offset, end) {};
