// Stand-in for the SOS alert server, which can't be had here: a Socket.IO server on
// 127.0.0.1, port $PORT, that keeps who registered (event "register" {phone, name}).
// POST /sos {to, from, phone, voiceNote} sends "incoming_sos" {from, phone, voiceNote} and
// POST /stop {to} sends "sos_stopped" to the socket registered under `to`; 404 when none is.
// PING_INTERVAL (ms) sets the server's ping cycle: its interval and the time it waits for the answer.
const http = require('http');
const { Server } = require('socket.io');

const registered = new Map();

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    if (req.method !== 'POST' || !['/sos', '/stop'].includes(req.url)) {
      res.writeHead(404).end();
      return;
    }
    const { to, from, phone, voiceNote } = JSON.parse(body || '{}');
    const socket = registered.get(to);
    if (!socket) {
      res.writeHead(404).end(`${to} has not registered\n`);
      return;
    }
    if (req.url === '/sos') socket.emit('incoming_sos', { from, phone, voiceNote });
    else socket.emit('sos_stopped');
    res.writeHead(200).end('sent\n');
  });
});

const ping = Number(process.env.PING_INTERVAL) || 25000;
const io = new Server(server, { pingInterval: ping, pingTimeout: ping });
io.on('connection', (socket) => {
  socket.on('register', ({ phone, name }) => {
    registered.set(phone, socket);
    console.log(`registered ${phone} (${name})`);
  });
  socket.on('disconnect', (reason) => {
    for (const [phone, s] of registered) if (s === socket) registered.delete(phone);
    console.log(`disconnected: ${reason}`);
  });
});

server.listen(Number(process.env.PORT), '127.0.0.1', () => {
  console.log(`alert server listening on 127.0.0.1:${process.env.PORT}`);
});
