#!/usr/bin/env python3
"""Stand-in for the licence server ("Ralraro Insights"), which can't be had here.

It refuses every request: each GET or POST gets 403 with a JSON error, so no licence is ever
issued, refreshed or confirmed. Start: python3 stubs/licence-server/server.py [PORT] (default 8765),
then point the program at it: get-license --insights-server-url http://localhost:8765/
(or -Dralraro.insights.url / RALRARO_INSIGHTS_URL for the code that reads those)."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Refuse(BaseHTTPRequestHandler):
    def refuse(self):
        body = json.dumps({"error": "This licence server stand-in refuses every licence request"}).encode()
        self.send_response(403)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = refuse


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Refuse).serve_forever()
