// The Node.js timer functions, declared for code insight only.

function setTimeout(callback, delay) {}
function clearTimeout(timeoutObject) {}
function setInterval(callback, delay) {}
function clearInterval(intervalObject) {}
function setImmediate(callback) {}
function clearImmediate(immediateObject) {}
