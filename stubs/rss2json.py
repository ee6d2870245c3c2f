#!/usr/bin/env python3
# Stand-in for the RSS-to-JSON API (api.rss2json.com), a web service out of reach here.
# GET /v1/api.json?rss_url=URL reads the RSS feed at URL (http or file) and answers its channel's items
# as the API does, or its error answer when the feed can't be read. Start: python3 stubs/rss2json.py [PORT]
import json, sys, urllib.parse, urllib.request, xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, HTTPServer


class Api(BaseHTTPRequestHandler):
    def do_GET(self):
        path, _, query = self.path.partition('?rss_url=')
        if path != '/v1/api.json':
            return self.send_error(404)
        url = urllib.parse.unquote(query)
        try:
            channel = ET.fromstring(urllib.request.urlopen(url, timeout=10).read()).find('channel')
            items = [{k: item.findtext(k, '') for k in ('title', 'pubDate', 'link')}
                     for item in channel.iter('item')]
            answer, code = {'status': 'ok', 'items': items}, 200
        except Exception as e:
            answer, code = {'status': 'error', 'message': 'Cannot download this RSS feed: %s' % e}, 422
        self.send_response(code)
        self.end_headers()
        self.wfile.write(json.dumps(answer).encode())


HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Api).serve_forever()
