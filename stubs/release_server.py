#!/usr/bin/env python3
"""Stand-in for the release API that LumeTerm's update check reads (the real release server
can't be had here). It serves GET /repos/OWNER/REPO/releases/latest from release descriptions in
files: DIR/OWNER/REPO/*.json, each a release object (tag_name, html_url, assets with name and
browser_download_url). The latest is the one with the highest version in tag_name; a repository
with no files answers 404.

Usage: python3 stubs/release_server.py DIR [PORT]   (PORT 0 or none: any free port)
It prints "listening PORT" once it serves, on 127.0.0.1.
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

ROOT = sys.argv[1]


def version_key(tag):
    return [int(n) for n in re.findall(r"\d+", tag.split("-")[0])]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        m = re.fullmatch(r"/repos/([^/]+)/([^/]+)/releases/latest", self.path)
        folder = m and os.path.join(ROOT, m.group(1), m.group(2))
        releases = []
        if folder and os.path.isdir(folder):
            for name in sorted(os.listdir(folder)):
                if name.endswith(".json"):
                    with open(os.path.join(folder, name), encoding="utf-8") as f:
                        releases.append(json.load(f))
        if not releases:
            self.send_error(404, "no release")
            return
        body = json.dumps(max(releases, key=lambda r: version_key(r["tag_name"]))).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


server = HTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
print("listening", server.server_port, flush=True)
server.serve_forever()
