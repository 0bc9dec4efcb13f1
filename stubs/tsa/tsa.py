#!/usr/bin/env python3
"""Stand-in for a time-stamp authority (RFC 3161 over HTTP), for TSPHelper.getTimeStampOnline.

Usage: python3 tsa.py FOLDER [PORT]
Listens on 127.0.0.1:PORT (0, the default, takes a free port) and prints "port N" once it listens.
On start it makes its own GOST R 34.10-2001 key and certificate (critical extended key usage
timeStamping) in FOLDER. Each POSTed request is answered by `openssl ts -reply` with the GOST engine.
"""
import http.server
import os
import subprocess
import sys
import tempfile

FOLDER = os.path.abspath(sys.argv[1])
CONFIG = """[tsa]
default_tsa = tsa_config
[tsa_config]
serial = {d}/tsaserial
signer_cert = {d}/tsa.crt
signer_key = {d}/tsa.key
signer_digest = md_gost94
default_policy = 1.2.643.2.45.1
digests = md_gost94
accuracy = secs:1
ordering = yes
ess_cert_id_chain = no
[ext]
extendedKeyUsage = critical,timeStamping
"""


def openssl(*args):
    subprocess.run(["openssl", args[0], "-engine", "gost", *args[1:]], cwd=FOLDER, check=True, capture_output=True)


def setup():
    os.makedirs(FOLDER, exist_ok=True)
    with open(os.path.join(FOLDER, "tsa.cnf"), "w") as f:
        f.write(CONFIG.format(d=FOLDER))
    if not os.path.exists(os.path.join(FOLDER, "tsa.crt")):
        openssl("req", "-x509", "-newkey", "gost2001", "-pkeyopt", "paramset:A", "-nodes", "-keyout", "tsa.key",
                "-out", "tsa.crt", "-subj", "/CN=Stand-in TSA", "-days", "365", "-config", "tsa.cnf", "-extensions", "ext")
        with open(os.path.join(FOLDER, "tsaserial"), "w") as f:
            f.write("01\n")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        query = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        with tempfile.TemporaryDirectory() as work:
            request, reply = os.path.join(work, "request.tsq"), os.path.join(work, "reply.tsr")
            with open(request, "wb") as f:
                f.write(query)
            try:
                openssl("ts", "-reply", "-config", "tsa.cnf", "-queryfile", request, "-out", reply)
            except subprocess.CalledProcessError as e:
                self.send_error(400, e.stderr.decode(errors="replace")[-200:])
                return
            with open(reply, "rb") as f:
                body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/timestamp-reply")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    setup()
    server = http.server.HTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    print("port", server.server_port, flush=True)
    server.serve_forever()
