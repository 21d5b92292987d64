// Stand-in for the UPI push service, which can't be had here: the socket.io namespace and the
// HTTPS routes that the socket verification library calls, plus a control route for the side
// that a bank would play. It keeps payments in memory and prints every request and socket event.
//
//   PORT (default 8443; 0 picks a free one), PFX (default ./localhost.p12), PFX_PASSWORD
//
// The answer to every question about a payment is {"result": R}: R is "pending" while the
// payment is pending, else the Base64 of {"result": {"status": <status>, "payuId": <id>}}.
'use strict';

const fs = require('fs');
const https = require('https');
const path = require('path');
const socketIo = require('socket.io');

const port = Number(process.env.PORT || 8443);
const pfx = fs.readFileSync(process.env.PFX || path.join(__dirname, 'localhost.p12'));
const passphrase = process.env.PFX_PASSWORD || 'changeit';

// payuId -> { status: null (pending) or the final status, push: boolean, socket: boolean }
const payments = new Map();

function payment(payuId) {
  if (!payments.has(payuId)) {
    payments.set(payuId, { status: null, push: true, socket: true });
  }
  return payments.get(payuId);
}

function answer(payuId) {
  const status = payment(payuId).status;
  if (status === null) {
    return { result: 'pending' };
  }
  const json = JSON.stringify({ result: { status: status, payuId: payuId } });
  return { result: Buffer.from(json).toString('base64') };
}

function log(line) {
  console.log(line);
}

function readJson(req, callback) {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    try {
      callback(null, body ? JSON.parse(body) : {});
    } catch (e) {
      callback(e);
    }
  });
}

function send(res, code, object) {
  const body = JSON.stringify(object);
  res.writeHead(code, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

const routes = {
  '/upi/verify': (body) => answer(String(body.payuId)),
  '/upi/finish': (body) => {
    const p = payment(String(body.payuId));
    if (p.status === null) {
      p.status = 'failure';
    }
    return answer(String(body.payuId));
  },
  '/test/payment': (body) => {
    const payuId = String(body.payuId);
    const p = payment(payuId);
    p.status = body.status === undefined || body.status === null ? null : String(body.status);
    p.push = body.push !== false;
    p.socket = body.socket !== false;
    if (p.push) {
      const update = answer(payuId);
      log(`emit upi-update payuId=${payuId} ${JSON.stringify(update)}`);
      responses.to(payuId).emit('upi-update', update);
    }
    return { payuId: payuId, status: p.status, push: p.push, socket: p.socket };
  },
};

const server = https.createServer({ pfx: pfx, passphrase: passphrase }, (req, res) => {
  const route = req.method === 'POST' ? routes[req.url] : undefined;
  readJson(req, (error, body) => {
    log(`${req.method} ${req.url} ${error ? 'unreadable body' : JSON.stringify(body)}`);
    if (!route) {
      return send(res, 404, { error: 'no such route' });
    }
    if (error) {
      return send(res, 400, { error: error.message });
    }
    const result = route(body);
    log(`answer ${req.url} ${JSON.stringify(result)}`);
    send(res, 200, result);
  });
});

const io = socketIo(server, {
  // A payment whose socket is turned off refuses the handshake, as an unreachable service would.
  allowRequest: (req, callback) => {
    const payuId = new URL(req.url, 'https://localhost').searchParams.get('payuId');
    const allowed = payuId === null || payment(payuId).socket;
    if (!allowed) {
      log(`refuse socket payuId=${payuId}`);
    }
    callback(null, allowed);
  },
});

const responses = io.of('/upi-response');
responses.on('connection', (socket) => {
  const payuId = String(socket.handshake.query.payuId);
  log(`connect payuId=${payuId}`);
  socket.join(payuId);
  socket.on('upi-verification', (referenceId) => {
    log(`upi-verification payuId=${payuId} ${JSON.stringify(referenceId)}`);
    if (!payment(payuId).push) {
      return;
    }
    const response = answer(payuId);
    log(`emit upi-verification-response payuId=${payuId} ${JSON.stringify(response)}`);
    socket.emit('upi-verification-response', response);
  });
  socket.on('disconnect', (reason) => log(`disconnect payuId=${payuId} ${reason}`));
});

server.listen(port, '127.0.0.1', () => {
  log(`push-server listening on https://localhost:${server.address().port}`);
});
