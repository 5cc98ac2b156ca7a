// Stand-in for the OBS server, for the tests and the example: s3rver serves the S3-style API that
// the OBS SDK speaks, on 127.0.0.1. Usage: node stubs/obs-server.js PORT BUCKET...
// Data goes into a fresh temporary folder. One line is printed once it listens.
const fs = require('fs');
const os = require('os');
const path = require('path');
const S3rver = require('s3rver');

const [port, ...buckets] = process.argv.slice(2);
new S3rver({
  address: '127.0.0.1',
  port: Number(port),
  silent: true,
  directory: fs.mkdtempSync(path.join(os.tmpdir(), 'obs-server-')),
  // The SDK signs requests its own way; s3rver checks another string to sign.
  allowMismatchedSignatures: true,
  configureBuckets: buckets.map(name => ({ name })),
})
  .run()
  .then(address => console.log(`OBS stand-in listening on http://127.0.0.1:${address.port}`));
