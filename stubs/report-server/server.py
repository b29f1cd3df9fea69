#!/usr/bin/env python3
"""Stand-in for the Ralraro Insights report server (the real one can't be had).

Takes every POSTed build report, stores the body as received/<n>.json beside this script and
answers 201 with {"status": "received", "file": ...}. Usage: python3 server.py [port] (default 9010).
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "received")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        os.makedirs(OUT, exist_ok=True)
        name = os.path.join(OUT, "%d.json" % (len(os.listdir(OUT)) + 1))
        with open(name, "wb") as f:
            f.write(body)
        print("received %s (%d bytes) -> %s" % (self.path, len(body), name), flush=True)
        answer = json.dumps({"status": "received", "file": name}).encode()
        self.send_response(201)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 9010
    print("report server stand-in on http://localhost:%d" % port, flush=True)
    HTTPServer(("localhost", port), Handler).serve_forever()
