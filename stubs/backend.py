#!/usr/bin/env python3
"""Stand-in for the app's backend server (which can't be had here): a small working replacement that
serves exactly the calls net/QuaveLiaApi.kt makes, computed from the request and the data files beside it
(accounts.json, world.json: towns and addresses in Texas and Oklahoma, a road graph of named highways, and
truck services). Sign-in with a CSRF handshake and session cookies, place search, truck-aware routing
(Dijkstra), POIs, reverse geocoding, and per-user trips, fuel log and ELD duty events kept in memory.

Usage: python3 stubs/backend.py PORT   (serves on 127.0.0.1:PORT)
"""
import heapq
import json
import math
import os
import secrets
import sys
import threading
import time
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
ACCOUNTS = json.load(open(os.path.join(HERE, "accounts.json")))
WORLD = json.load(open(os.path.join(HERE, "world.json")))
TOWNS = {t["name"]: t for t in WORLD["towns"]}
DUTY_CODES = ["OFF", "SB", "D", "ON"]
LOCAL_KMH = 50  # the stretch between an endpoint and the road network
STEP_M = 300  # the route polyline gets a point at least every STEP_M metres

sessions = {}  # sessionid -> username
store = {}  # username -> {"trips": [], "fuel": [], "duty": []}
lock = threading.Lock()


def haversine(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371000 * math.atan2(math.sqrt(a), math.sqrt(1 - a))


def bearing(lat1, lon1, lat2, lon2):
    p1, p2, dl = math.radians(lat1), math.radians(lat2), math.radians(lon2 - lon1)
    y = math.sin(dl) * math.cos(p2)
    x = math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)
    return (math.degrees(math.atan2(y, x)) + 360) % 360


def nearest_town(lat, lon):
    return min(WORLD["towns"], key=lambda t: haversine(lat, lon, t["lat"], t["lon"]))


def usable(road, q):
    """Whether the query's vehicle may use the road: truck limits only apply with truck=1."""
    if q.get("avoid_tolls") == "1" and road.get("toll"):
        return False
    if q.get("truck") != "1":
        return True
    height, weight = float(q.get("height", 0) or 0), float(q.get("weight", 0) or 0)
    if road.get("clearance_m") is not None and height > road["clearance_m"]:
        return False
    if road.get("weight_limit_kg") is not None and weight > road["weight_limit_kg"]:
        return False
    return not (q.get("hazmat") == "1" and road.get("hazmat_banned"))


def shortest_path(start, goal, q):
    """Dijkstra by driving time over the usable roads: the (road, next town) hops, or None."""
    graph = {}
    for r in WORLD["roads"]:
        if usable(r, q):
            length = haversine(TOWNS[r["a"]]["lat"], TOWNS[r["a"]]["lon"], TOWNS[r["b"]]["lat"], TOWNS[r["b"]]["lon"])
            cost = length / (r["kmh"] / 3.6)
            graph.setdefault(r["a"], []).append((r["b"], r, cost))
            graph.setdefault(r["b"], []).append((r["a"], r, cost))
    best, prev, heap = {start: 0.0}, {}, [(0.0, start)]
    while heap:
        d, town = heapq.heappop(heap)
        if town == goal:
            break
        if d > best[town]:
            continue
        for nxt, road, cost in graph.get(town, []):
            if d + cost < best.get(nxt, math.inf):
                best[nxt], prev[nxt] = d + cost, (town, road)
                heapq.heappush(heap, (d + cost, nxt))
    if goal not in best:
        return None
    hops, town = [], goal
    while town != start:
        before, road = prev[town]
        hops.append((road, town))
        town = before
    return hops[::-1]


def turn_sign(before, after):
    delta = (after - before + 540) % 360 - 180  # -180..180, negative = left
    for limit, sign in ((15, 0), (45, 1), (120, 2)):
        if abs(delta) < limit:
            return sign if delta >= 0 else -sign
    return 3 if delta > 0 else -3


def route(q):
    points = q.get("point_list", [])
    if len(points) != 2:
        return {"paths": []}
    (olat, olon), (dlat, dlon) = points
    start, goal = nearest_town(olat, olon)["name"], nearest_town(dlat, dlon)["name"]
    hops = shortest_path(start, goal, q)
    if hops is None:
        return {"paths": []}
    # Legs: the local stretch to the network, each highway hop, the local stretch to the destination.
    legs = [("local road", None, (olat, olon), (TOWNS[start]["lat"], TOWNS[start]["lon"]))]
    town = start
    for road, nxt in hops:
        legs.append((road["name"], road["kmh"], (TOWNS[town]["lat"], TOWNS[town]["lon"]), (TOWNS[nxt]["lat"], TOWNS[nxt]["lon"])))
        town = nxt
    legs.append(("local road", None, (TOWNS[goal]["lat"], TOWNS[goal]["lon"]), (dlat, dlon)))
    coords, spans, runs, total_m, total_s = [[olon, olat]], [], [], 0.0, 0.0
    for name, kmh, (alat, alon), (blat, blon) in legs:
        length = haversine(alat, alon, blat, blon)
        if length < 1:
            continue
        first = len(coords) - 1
        n = max(1, math.ceil(length / STEP_M))
        coords += [[alon + (blon - alon) * i / n, alat + (blat - alat) * i / n] for i in range(1, n + 1)]
        spans.append([first, len(coords) - 1, kmh])
        total_m += length
        total_s += length / ((kmh or LOCAL_KMH) / 3.6)
        heading = bearing(alat, alon, blat, blon)
        if runs and runs[-1]["name"] == name:
            runs[-1].update(to=len(coords) - 1, distance=runs[-1]["distance"] + length, out=heading)
        else:
            runs.append({"name": name, "from": first, "to": len(coords) - 1, "distance": length, "in": heading, "out": heading})
    instructions = []
    for i, run in enumerate(runs):
        sign = 0 if i == 0 else turn_sign(runs[i - 1]["out"], run["in"])
        verb = {0: "Continue onto", 1: "Keep right onto", -1: "Keep left onto", 2: "Turn right onto",
                -2: "Turn left onto", 3: "Turn sharp right onto", -3: "Turn sharp left onto"}[sign]
        text = f"Head out on {run['name']}" if i == 0 else f"{verb} {run['name']}"
        instructions.append({"text": text, "distance": round(run["distance"], 1), "sign": sign,
                             "interval": [run["from"], run["to"]], "street_name": run["name"]})
    last = len(coords) - 1
    instructions.append({"text": "Arrive at destination", "distance": 0, "sign": 4, "interval": [last, last]})
    return {"paths": [{"distance": round(total_m, 1), "time": int(total_s * 1000), "points": {"coordinates": coords},
                       "instructions": instructions, "details": {"max_speed": spans}}]}


def search(q):
    words = q.get("q", "").lower().split()
    feats = []
    for t in WORLD["towns"]:
        feats.append((t, {"name": t["name"], "state": t["state"], "postcode": t["postcode"]}))
    for a in WORLD["addresses"]:
        feats.append((a, {k: a[k] for k in ("housenumber", "street", "city", "state", "postcode")}))
    hits = [(src, props) for src, props in feats if words and all(w in " ".join(props.values()).lower() for w in words)]
    if "lat" in q and "lon" in q:
        lat, lon = float(q["lat"]), float(q["lon"])
        hits.sort(key=lambda h: haversine(lat, lon, h[0]["lat"], h[0]["lon"]))
    return {"type": "FeatureCollection", "features": [
        {"type": "Feature", "geometry": {"type": "Point", "coordinates": [src["lon"], src["lat"]]}, "properties": props}
        for src, props in hits[:10]]}


def pois(q):
    lat, lon = float(q["lat"]), float(q["lon"])
    radius_m = float(q.get("radius", 60)) * 1609.344
    kinds = [k for k in q.get("kind", "").split(",") if k]
    found = []
    for p in WORLD["pois"]:
        d = haversine(lat, lon, p["lat"], p["lon"])
        if d <= radius_m and (not kinds or p["kind"] in kinds):
            found.append(dict(p, distance_mi=round(d / 1609.344, 2)))
    found.sort(key=lambda p: p["distance_mi"])
    return {"pois": found[: int(q.get("limit", 50))]}


def reverse(q):
    t = nearest_town(float(q["lat"]), float(q["lon"]))
    return {"label": f"{t['name']}, {t['state']}"}


def created():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def save_trip(user, body):
    fields = ("title", "destination", "distance_miles", "duration_seconds", "avg_speed_mph", "max_speed_mph",
              "over_limit_count", "planned_polyline", "actual_polyline", "state_miles")
    trip = {k: body.get(k) for k in fields if k in body}
    trip["created"] = created()
    user["trips"].insert(0, trip)
    return {"saved": True}


def save_fuel(user, body):
    gallons, total = float(body.get("gallons", 0)), float(body.get("price_total", 0))
    entry = {"created": created(), "gallons": gallons, "price_total": total,
             "price_per_gallon": round(total / gallons, 3) if gallons > 0 else 0.0,
             "state": body.get("state", ""), "location_label": body.get("location_label", "")}
    user["fuel"].insert(0, entry)
    return {"saved": True}


def save_duty(user, body):
    at = int(body["at_millis"])
    event = {"status": DUTY_CODES[int(body["status"])], "at_millis": at, "special": int(body.get("special", 0)),
             "lat": body.get("lat"), "lon": body.get("lon"), "annotation": body.get("annotation"),
             "sequence_id": len(user["duty"]) + 1,
             # ELD data diagnostic: a missing data element (no position recorded with the event).
             "diagnostic": body.get("lat") is None or body.get("lon") is None,
             # ELD malfunction: timing compliance, the event's time more than 10 minutes off the clock.
             "malfunction": abs(at - time.time() * 1000) > 10 * 60 * 1000}
    user["duty"].append(event)
    return {"saved": True, "sequence_id": event["sequence_id"], "malfunction": event["malfunction"],
            "diagnostic": event["diagnostic"]}


def duty_log(user):
    events = sorted(user["duty"], key=lambda e: e["at_millis"])
    last = user["duty"][-1] if user["duty"] else {}
    return {"events": [{"status": e["status"], "at_millis": e["at_millis"]} for e in events],
            "malfunction": last.get("malfunction", False), "diagnostic": last.get("diagnostic", False)}


LOGIN_PAGE = """<!doctype html><html><body><form method="post" action="/login/">
<input type="hidden" name="csrfmiddlewaretoken" value="{token}">{error}
<input name="username"> <input name="password" type="password"> <button>Sign in</button>
</form></body></html>"""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def cookies(self):
        c = SimpleCookie(self.headers.get("Cookie", ""))
        return {k: v.value for k, v in c.items()}

    def reply(self, status, body, ctype="application/json", headers=()):
        data = (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def csrf(self):
        """The csrftoken cookie, and the Set-Cookie header that issues one when the client has none."""
        token = self.cookies().get("csrftoken")
        if token:
            return token, []
        token = secrets.token_hex(16)
        return token, [("Set-Cookie", f"csrftoken={token}; Path=/; Max-Age=31449600")]

    def login_page(self, error=""):
        token, headers = self.csrf()
        self.reply(200, LOGIN_PAGE.format(token=token, error=error), "text/html", headers)

    def user(self):
        name = sessions.get(self.cookies().get("sessionid", ""))
        return None if name is None else store.setdefault(name, {"trips": [], "fuel": [], "duty": []})

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/login/":
            return self.login_page()
        if url.path == "/":
            token, headers = self.csrf()
            return self.reply(200, "<!doctype html><p>ok</p>", "text/html", headers)
        user = self.user()
        if user is None:
            return self.reply(401, {"detail": "Authentication required"})
        try:
            with lock:
                if url.path == "/maps/api/search":
                    return self.reply(200, search(q))
                if url.path == "/maps/api/route":
                    q["point_list"] = [tuple(map(float, p.split(","))) for p in parse_qs(url.query).get("point", [])]
                    return self.reply(200, route(q))
                if url.path == "/maps/api/pois":
                    return self.reply(200, pois(q))
                if url.path == "/maps/api/reverse":
                    return self.reply(200, reverse(q))
                if url.path == "/maps/api/trips":
                    return self.reply(200, {"trips": user["trips"]})
                if url.path == "/maps/api/fuel":
                    return self.reply(200, {"entries": user["fuel"]})
                if url.path == "/eld/api/duty":
                    return self.reply(200, duty_log(user))
        except (KeyError, ValueError) as e:
            return self.reply(400, {"detail": f"bad request: {e}"})
        self.reply(404, {"detail": "Not found"})

    def do_POST(self):
        url = urlparse(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0) or 0)).decode()
        if url.path == "/login/":
            form = {k: v[0] for k, v in parse_qs(raw).items()}
            if not form.get("csrfmiddlewaretoken") or form["csrfmiddlewaretoken"] != self.cookies().get("csrftoken"):
                return self.reply(403, "CSRF verification failed.", "text/plain")
            if ACCOUNTS.get(form.get("username")) != form.get("password"):
                return self.login_page("<p>Please enter a correct username and password.</p>")
            sid = secrets.token_hex(20)
            sessions[sid] = form["username"]
            return self.reply(302, "", "text/plain", [("Location", form.get("next") or "/"),
                                                      ("Set-Cookie", f"sessionid={sid}; Path=/; Max-Age=1209600; HttpOnly")])
        user = self.user()
        if user is None:
            return self.reply(401, {"detail": "Authentication required"})
        if not self.headers.get("X-CSRFToken") or self.headers.get("X-CSRFToken") != self.cookies().get("csrftoken"):
            return self.reply(403, {"detail": "CSRF Failed"})
        try:
            body = json.loads(raw or "{}")
            with lock:
                if url.path == "/maps/api/trips":
                    return self.reply(201, save_trip(user, body))
                if url.path == "/maps/api/fuel":
                    return self.reply(201, save_fuel(user, body))
                if url.path == "/eld/api/duty":
                    return self.reply(201, save_duty(user, body))
        except (KeyError, ValueError, IndexError) as e:
            return self.reply(400, {"detail": f"bad request: {e}"})
        self.reply(404, {"detail": "Not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"backend stand-in on http://127.0.0.1:{port}", flush=True)
    server.serve_forever()
