#!/usr/bin/env python3
"""Stand-in for the app's exchange-rates server (RATES_BASE_URL + /v1/rates), for runs and tests on this machine.

Answers GET /api/v1/rates?i=&v=&p=&l=&b=&n=&t= with {"asOf", "fetchedAt", "rates"}: each currency's units per
US dollar as a decimal string, read from a plain rates file (one "CODE rate" a line, '#' starts a comment) at
every request. Listens on 127.0.0.1 only.

    python3 stubs/rates_server.py [--port 8765] [--rates stubs/rates.txt]

--port 0 takes a free port; the first line printed is "listening on <port>".
"""
import argparse, datetime, json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PARAMS = ("i", "v", "p", "l", "b", "n", "t")


def read_rates(path):
    rates = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if not line:
                continue
            code, rate = line.split()
            if not re.fullmatch(r"[A-Z]{3}", code) or not re.fullmatch(r"\d+(\.\d+)?", rate):
                raise ValueError(f"bad rates line: {line}")
            rates[code] = rate
    return rates


def iso(ts):
    return datetime.datetime.fromtimestamp(ts, datetime.timezone.utc).isoformat(timespec="seconds")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        if url.path != "/api/v1/rates":
            return self.answer(404, {"error": "not found"})
        missing = [p for p in PARAMS if p not in query]
        if missing or query["p"] != ["android"] or not query["n"][0].isdigit():
            return self.answer(400, {"error": "bad request", "missing": missing})
        path = self.server.rates_path
        body = {"asOf": iso(os.path.getmtime(path)), "fetchedAt": iso(datetime.datetime.now().timestamp()),
                "rates": read_rates(path)}
        self.answer(200, body)

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--rates", default=os.path.join(os.path.dirname(__file__), "rates.txt"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.rates_path = args.rates
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
