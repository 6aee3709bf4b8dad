#!/usr/bin/env python3
"""Stand-in for the token server, for runs and tests on this machine only.

JSON is posted to / and told apart by "Protocol"; the accounts and the latest app version come
from accounts.json beside this file (or the file given with --data), read anew on each request.
SMS codes are printed here instead of being texted. GET /<name>.apk serves the update file.

    python3 stubs/token_server.py [--port 9012] [--data stubs/accounts.json]
"""
import argparse
import hashlib
import hmac
import json
import os
import random
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PERIOD = 30
lock = threading.Lock()
sms_codes = {}  # tel -> last code sent
bindings = {}  # account -> {"device": checkID, "since": seconds}


def totp(secret_hex, now):
    digest = hmac.new(bytes.fromhex(secret_hex), struct.pack(">Q", int(now // PERIOD)), hashlib.sha1).digest()
    offset = digest[-1] & 0x0F
    return "%06d" % ((struct.unpack(">I", digest[offset:offset + 4])[0] & 0x7FFFFFFF) % 1000000)


def tels(account):
    return ["+%s-%s" % (area, number) for area, number in account["phones"]]


def fail(msg):
    return {"Status": "1", "msg": msg}


def answer(req, data, host):
    accounts = {a["account"]: a for a in data["accounts"]}
    account = accounts.get(req.get("account"))
    protocol = str(req.get("Protocol"))
    if protocol == "1":
        if account is None or account["idCard"] != req.get("uid"):
            return fail("账号或身份证有误")
        return {"Status": "0", "userName": account["userName"]}
    if protocol == "2":
        if account is None or req.get("tel") not in tels(account):
            return fail("手机号码与账号不符")
        code = "%06d" % random.randrange(1000000)
        with lock:
            sms_codes[req["tel"]] = code
        print("SMS to %s: %s" % (req["tel"], code), flush=True)
        return {"Status": "0", "time": "60"}
    if protocol == "3":
        with lock:
            if account is None or not req.get("IdentifyingCode") or sms_codes.get(req.get("tel")) != req["IdentifyingCode"]:
                return fail("验证码错误")
            del sms_codes[req["tel"]]
            bindings[account["account"]] = {"device": req.get("checkID"), "since": time.time()}
        return {"Status": "0", "userName": account["userName"]}
    if protocol == "4":
        binding = bindings.get(req.get("account"))
        if account is None or binding is None or binding["device"] != req.get("checkID"):
            return fail("此账号已被其他设备绑定")
        now = time.time()
        days = account["days"]
        if days != -1:
            days = max(0, days - int((now - binding["since"]) // 86400))
        return {"Status": "0", "TokenCode": totp(account["secret"], now), "times": str(PERIOD - int(now) % PERIOD),
                "alltimes": str(PERIOD), "days": str(days), "account": account["account"]}
    if protocol == "5":
        latest = data["latestVersion"]
        version = lambda v: [int(p) for p in v.split(".")]
        if version(latest) > version(req.get("version", "0")):
            return {"NeedUpdate": 1, "UpdateURL": "http://%s/token-%s.apk" % (host, latest), "UpdateInfo": data["updateInfo"]}
        return {"NeedUpdate": 0, "UpdateURL": "", "UpdateInfo": ""}
    if protocol == "6":
        if account is None:
            return {"Status": 1, "msg": "账号不存在"}
        areas = data["areas"]
        user_area = account["phones"][0][0]
        reply = {"Status": 0, "areaList": "".join("%s,%s;" % (c, a) for c, a in areas),
                 "userCountry": next(c for c, a in areas if a == user_area), "userAreacode": user_area,
                 "mobileTotal": len(account["phones"])}
        for i, (_, number) in enumerate(account["phones"]):
            reply["mobile_%d" % i] = number
        return reply
    return fail("未知请求")


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        with open(self.server.data_path, encoding="utf-8") as f:
            data = json.load(f)
        reply = answer(req, data, self.headers.get("Host"))
        print("Protocol %s %s -> %s" % (req.get("Protocol"), req.get("account", ""), reply.get("Status", reply.get("NeedUpdate"))), flush=True)
        self.send(200, json.dumps(reply, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def do_GET(self):
        if not self.path.endswith(".apk"):
            return self.send(404, b"", "text/plain")
        print("GET %s" % self.path, flush=True)
        self.send(200, (self.path.encode() * 4096)[:65536], "application/vnd.android.package-archive")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="token-server stand-in")
    parser.add_argument("--port", type=int, default=9012)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data_path = args.data
    print("token-server stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()
