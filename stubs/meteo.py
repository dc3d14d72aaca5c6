#!/usr/bin/env python3
"""Stand-in for the Open-Meteo forecast API (PogodaWidget): answers /v1/forecast for the latitude and
longitude asked, with the current and daily variables asked, from the place in a data file nearest to them.
Usage: stubs/meteo.py DATA.json [PORT]"""
import json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

places = json.load(open(sys.argv[1], encoding="utf-8"))


class Forecast(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        if url.path != "/v1/forecast":
            return self.reply(404, {"error": True, "reason": "Not Found"})
        try:
            lat, lon = float(q["latitude"][0]), float(q["longitude"][0])
        except (KeyError, ValueError):
            return self.reply(400, {"error": True, "reason": "latitude and longitude are required"})
        p = min(places, key=lambda p: (p["latitude"] - lat) ** 2 + (p["longitude"] - lon) ** 2)
        out = {"latitude": lat, "longitude": lon}
        for part in ("current", "daily"):
            if part in q:
                names = q[part][0].split(",")
                missing = [n for n in names if n not in p[part]]
                if missing:
                    return self.reply(400, {"error": True, "reason": "unknown variable " + missing[0]})
                out[part] = {n: p[part][n] for n in names}
        self.reply(200, out)

    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 8802), Forecast).serve_forever()
