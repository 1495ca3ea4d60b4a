#!/usr/bin/env python3
"""Stand-in for the maker's bundle server.

Serves FOLDER over http on 127.0.0.1:PORT with Content-Length, Last-Modified and a Digest of the
file's bytes, answers HEAD with the headers alone, and answers 304 to an If-Modified-Since request
for a file unchanged since then. Usage: python3 stubs/bundle_server.py FOLDER PORT
"""
import base64
import hashlib
import os
import sys
from email.utils import formatdate, parsedate_to_datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit


class BundleHandler(BaseHTTPRequestHandler):
    def do_HEAD(self):
        self.answer(False)

    def do_GET(self):
        self.answer(True)

    def answer(self, content_wanted):
        path = os.path.realpath(os.path.join(ROOT, unquote(urlsplit(self.path).path).lstrip('/')))
        if not path.startswith(ROOT + os.sep) or not os.path.isfile(path):
            self.send_error(404)
            return
        modified = int(os.path.getmtime(path))
        since = self.headers.get('If-Modified-Since')
        if since and parsedate_to_datetime(since).timestamp() >= modified:
            self.send_response(304)
            self.end_headers()
            return
        with open(path, 'rb') as file:
            content = file.read()
        self.send_response(200)
        self.send_header('Content-Length', str(len(content)))
        self.send_header('Last-Modified', formatdate(modified, usegmt=True))
        self.send_header('Digest', 'SHA-256=' + base64.b64encode(hashlib.sha256(content).digest()).decode())
        self.end_headers()
        if content_wanted:
            self.wfile.write(content)


ROOT = os.path.realpath(sys.argv[1])
ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2])), BundleHandler).serve_forever()
