#!/usr/bin/env python3
# Stand-in for the exchange-rates server (the public one can't be reached here). It answers
# GET /api/latest.json (any app_id, no key asked) with {"base": "USD", "rates": {CODE: rate}},
# the rates read from the data file on each request, so editing the file changes the next answer.
# Usage: rates_server.py [PORT [RATES_FILE]]; port 0 takes a free port. It prints the port.
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

RATES_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "rates.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if urlparse(self.path).path != "/api/latest.json":
            self.send_error(404)
            return
        with open(RATES_FILE, encoding="utf-8") as f:
            rates = json.load(f)
        body = json.dumps({"base": "USD", "rates": rates}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print(server.server_port, flush=True)
    server.serve_forever()
