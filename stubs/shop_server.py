"""Stand-in for the shop's server, to try the app here: python3 stubs/shop_server.py [PORT (8080)]
It answers from catalogue.json and prints each cart item that it stores."""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

CATALOGUE = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'catalogue.json')))
CARTS = {}


class ShopHandler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        product = CATALOGUE.get(str(request.get('productID')))
        if self.path == '/GetProductProperties':
            self.answer(404 if product is None else 200, product or {})
        elif self.path == '/SaveProductInCart' and request.get('uguid') and product is not None:
            CARTS.setdefault(request['uguid'], []).append(request)
            print(json.dumps(request), flush=True)
            self.answer(200, {'success': True})
        else:
            self.answer(200, {'success': False})


if __name__ == '__main__':
    HTTPServer(('localhost', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), ShopHandler).serve_forever()
