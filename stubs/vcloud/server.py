#!/usr/bin/env python3
"""Stand-in for the SDK's content API server (vCloud), for tests and runs on this machine.

The real server can't be had here. This one answers the paths the SDK's BFClient calls from the
JSON files beside it: catalogue lists, VMAP, state files, geo check, app config, token-user auth
and the concurrency service. Auth codes, tokens and viewers live in memory; uploaded app logs are
stored under uploads/ (not tracked). Standard library only.

Start: python3 stubs/vcloud/server.py [--port 8080]
"""
import argparse, hashlib, hmac, json, math, os, re, secrets, threading, time, uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
UPLOADS = os.path.join(HERE, "uploads")
SECRET = b"vcloud-stand-in"
BASE = "http://127.0.0.1:8080/"
LOCK = threading.Lock()
CODES, TOKENS, VIEWERS = {}, {}, {}  # code -> {guid, broadcast_id, user}; token -> same; order -> {fingerprint: seen}


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


SITES, SECTIONS, PLAYLISTS = load("sites.json"), load("sections.json"), load("playlists.json")
BROADCASTS, SCHEDULES, USERS = load("broadcasts.json"), load("schedules.json"), load("users.json")


def error(code, message):
    return {"success": False, "error": {"code": code, "message": message}}


def by_id(items, item_id):
    return next((x for x in items if x["id"] == item_id), None)


def ints(v):
    return {int(x) for x in v.split(",") if x.strip()}


def strs(v):
    return {x.strip() for x in v.split(",") if x.strip()}


def public(item):
    return {k: v for k, v in item.items() if not k.startswith("_")}


def images(kind, item_id):
    return {f"{s}_image": f"{BASE}img/{kind}-{item_id}-{s}.jpg" for s in ("large", "medium", "small")}


def broadcast_view(b):
    site, section = by_id(SITES, b["site_id"]), by_id(SECTIONS, b["section_id"])
    view = {"site": site["slug"], "site_title": site["title"], "section_title": section["title"], "hidden": False,
            "embed_code": f'<iframe src="{BASE}embed/{b["id"]}" width="640" height="360"></iframe>',
            "region_blocking": "_region" in b, "domain_blocking": False, "shared_sites": [], "shared": False,
            "timezone": "UTC", **images("broadcast", b["id"])}
    return {**view, **public(b)}


def schedule_view(s):
    site, section = by_id(SITES, s["site_id"]), by_id(SECTIONS, s["section_id"])
    return {"site_title": site["title"], "section_title": section["title"], **images("schedule", s["id"]), **public(s)}


def playlist_ids(pid):
    p = by_id(PLAYLISTS, int(pid))
    return set(p["_broadcast_ids"]) if p else set()


def site_ids_of(slugs):
    return {s["id"] for s in SITES if s["slug"] in strs(slugs)}


LISTS = {"archived": {"archived"}, "scheduled": {"upcoming"}, "upcoming": {"upcoming"}, "streaming": {"streaming"},
         "live": {"streaming"}, "upcoming_or_streaming": {"upcoming", "streaming"}}
VIEWER_BITS = {1: "upcoming", 2: "streaming", 4: "archived"}
BROADCAST_FILTERS = {
    "id": lambda b, v: b["id"] == int(v),
    "site": lambda b, v: b["site"] == v,
    "sites": lambda b, v: b["site"] in strs(v),
    "site_id": lambda b, v: b["site_id"] in ints(v),
    "section_id": lambda b, v: b["section_id"] in ints(v),
    "playlist_id": lambda b, v: b["id"] in playlist_ids(v),
    "title": lambda b, v: v.lower() in b["title"].lower(),
    "list": lambda b, v: v == "all" or b["status"] in LISTS.get(v, ()),
    "viewer_status": lambda b, v: b["status"] in {s for bit, s in VIEWER_BITS.items() if int(v) & bit},
    "shared": lambda b, v: b["shared"] == (v == "true"),
    "before": lambda b, v: b["date"] < v,
    "after": lambda b, v: b["date"] > v,
}
SITE_FILTERS = {
    "site": lambda s, v: s["slug"] in strs(v),
    "site_ids": lambda s, v: s["id"] in ints(v),
    "title": lambda s, v: v.lower() in s["title"].lower(),
    "customer_id": lambda s, v: s["customer_id"] == int(v),
    "slug": lambda s, v: s["slug"] == v,
    "date_modified_before": lambda s, v: s["date_modified"] < v,
    "date_modified_after": lambda s, v: s["date_modified"] > v,
}
SECTION_FILTERS = {
    "site": lambda s, v: s["site_id"] in site_ids_of(v),
    "sites": lambda s, v: s["site_id"] in ints(v),
    "section_ids": lambda s, v: s["id"] in ints(v),
    "id": lambda s, v: s["id"] == int(v),
    "title": lambda s, v: v.lower() in s["title"].lower(),
    "broadcast_id": lambda s, v: any(b["id"] == int(v) and b["section_id"] == s["id"] for b in BROADCASTS),
}
PLAYLIST_FILTERS = {
    "id": lambda p, v: p["id"] == int(v),
    "title": lambda p, v: v.lower() in p["title"].lower(),
    "sites": lambda p, v: p["site_id"] in site_ids_of(v),
    "site_id": lambda p, v: p["site_id"] in ints(v),
    "broadcast_id": lambda p, v: int(v) in p["_broadcast_ids"],
    "section_id": lambda p, v: p["section_id"] == int(v),
}
SCHEDULE_FILTERS = {
    "ids": lambda s, v: s["id"] in ints(v),
    "sites": lambda s, v: s["site_id"] in ints(v),
    "customers": lambda s, v: by_id(SITES, s["site_id"])["customer_id"] in ints(v),
    "sections": lambda s, v: s["section_id"] in ints(v),
    "videoSourceIds": lambda s, v: s["video_source_id"] in ints(v),
    "before": lambda s, v: s["date"] < v,
    "after": lambda s, v: s["date"] > v,
}
SORT_FIELDS = {"date": ("date", "date_modified"), "playlist": ("id",)}


def listing(items, q, filters, key):
    """Filters by the query keys given, sorts by sort_by/sort_dir and cuts out the page asked for."""
    for name, test in filters.items():
        if name in q:
            items = [x for x in items if test(x, q[name])]
    sort_by, sort_dir = q.get("sort_by"), q.get("sort_dir")
    if sort_by:
        field = next((f for f in SORT_FIELDS.get(sort_by, (sort_by,)) if items and f in items[0]), sort_by)
        items = sorted(items, key=lambda x: (x.get(field) is None, 0 if x.get(field) is None else x.get(field)),
                       reverse=sort_dir == "desc")
    page, per_page = max(1, int(q.get("page", 1))), max(1, int(q.get("per_page", 25)))
    total = len(items)
    return {key: [public(x) for x in items[(page - 1) * per_page:page * per_page]], "page": page, "per_page": per_page,
            "num_items": total, "item_count": total, "num_pages": max(1, math.ceil(total / per_page)),
            "sort_by": sort_by, "sort_dir": (sort_dir or "asc") if sort_by else sort_dir}


def get_broadcasts(q):
    items = [broadcast_view(b) for b in BROADCASTS if b["status"] != "deleted" or q.get("include_deletions") == "true"]
    return 200, {"list": q.get("list", "all"), **listing(items, q, BROADCAST_FILTERS, "broadcasts")}


def get_schedules(q):
    span = {k: q[v] for k, v in (("from", "after"), ("to", "before")) if v in q}
    return 200, {"date_span": span, **listing([schedule_view(s) for s in SCHEDULES], q, SCHEDULE_FILTERS, "video_source_schedules")}


def get_current_schedule(q):
    s = by_id(SCHEDULES, int(q.get("id", 0)))
    if not s:
        return 404, error(404, "Video source schedule not found")
    b = by_id(BROADCASTS, s.get("_broadcast_id"))
    if b:
        return 200, {"video_source_schedule": s["id"], "broadcast": broadcast_view(b)}
    return 200, {"video_source_schedule": s["id"], "message": s["player_message"]}


def hms(seconds, sep="."):
    return f"{seconds // 3600:02d}:{seconds // 60 % 60:02d}:{seconds % 60:02d}{sep}000"


def vmap(b, ip):
    """Builds the VMAP XML the SDK's VMAP.fromXML reads, from the broadcast's data."""
    attrs = lambda **kw: " ".join(f"{k}={quoteattr(str(v))}" for k, v in kw.items())
    status, region, site = b["status"], b.get("_region"), by_id(SITES, b["site_id"])
    kind = "vod" if status == "archived" else "unavailable" if status in ("deleted", "unset") else "live"
    breaks = "".join(
        f'<AdBreak {attrs(breakId=f"break-{i}", timeOffset=ab["offset"])}><Extensions>'
        f'<Extension type="VolarAdBreakExtension"><Roll>{ab["roll"]}</Roll>'
        f'<AdSource weight="1"><AdTagURI>{escape(ab["vast"])}</AdTagURI></AdSource><Count>{ab.get("count", 1)}</Count>'
        f'<Interval>{ab.get("interval", "00:00:00.00")}</Interval><ContentSkip>00:00:00.00</ContentSkip>'
        f'</Extension></Extensions></AdBreak>' for i, ab in enumerate(b.get("_ad_breaks", [])))
    now = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S+0000")
    files = attrs(stateUrl=f"{BASE}state/{b['id']}", eventUrl=f"{BASE}events/{b['id']}")
    content = attrs(geoblocked=str(bool(region)).lower(), usePaidGeoLocation="false", usePaidGeoCoding="false",
                    allowUntrustedGeoLocation="true", allowIpLookup="true", googleMapsApiKey="stand-in-key",
                    duration=hms(b.get("expected_duration", 0)), dvr=str(kind == "live").lower(), temporalDelay="0",
                    streaming=str(status == "streaming").lower(), audioOnly="false", type=kind)
    previews = "".join(f"<PreviewSet>{escape(u)}</PreviewSet>" for u in b.get("_preview_sets", []))
    poster = images("broadcast", b["id"])["large_image"]
    return (f'<?xml version="1.0" encoding="UTF-8"?>\n<VMAP version="1.0">{breaks}<Extensions>'
            f'<Extension type="VolarVMAPExtension"><Request {attrs(ip=ip)}/>'
            f'<MiscInfo {attrs(sid=secrets.token_hex(8), lastUpdated=now, currentTime=int(time.time()), prerollTimeout=30, midrollTreatment="skip", uuid=uuid.uuid4())}/>'
            f'<Customer {attrs(id=site["customer_id"])}/><Site {attrs(id=site["id"], name=site["title"])}/>'
            f'<Broadcast {attrs(id=b["id"], title=b["title"], date=b["date"] + "+0000", status=status.capitalize())}/>'
            f'<Notifiers><File {files}/></Notifiers>'
            f'<Stats><Kinesis streamName="stand-in" region="us-east-1" key="stand-in" secret="stand-in" heartbeat="60000"/>'
            f'<Data {attrs(status=status)}/></Stats>'
            f'<Content {content}>{escape(b.get("_content_uri", ""))}</Content>'
            f'<Poster>{escape(poster)}</Poster><Splashes><Splash>{escape(poster)}</Splash></Splashes>'
            f'<PreviewSets>{previews}</PreviewSets></Extension></Extensions></VMAP>')


STATE_LETTERS = {"upcoming": "S", "testing": "T", "streaming": "L", "stopped": "X", "archiving": "A", "deleted": "U",
                 "archived": "X"}


def in_region(rule, body):
    """By the country code sent, else by the device's coordinates inside one of the region's areas [S, W, N, E]."""
    lat, lon = body.get("latitude"), body.get("longitude")
    return body.get("country_code") in rule["countries"] or lat is not None and lon is not None and any(
        s <= lat <= n and w <= lon <= e for s, w, n, e in rule.get("areas", []))


def geo_check(b, body):
    rule = b.get("_region")
    blocked = bool(rule) and ("forceFail" in body or not in_region(rule, body))
    return {"geoBlocked": int(blocked), "contentUrl": "" if blocked else b.get("_content_uri", ""),
            "blockMessage": rule["message"] if blocked else None}


def sign(order):
    return hmac.new(SECRET, order.encode(), hashlib.sha256).hexdigest()


def user_view(user, token):
    expires = (datetime.now() + timedelta(days=30)).strftime("%Y-%m-%d %H:%M:%S")
    return {"token": token, "id": user["id"], "name": user.get("name"), "email": user.get("email"),
            "provider": user.get("provider"), "expires": expires, "type": user.get("type", 0)}


def authorize(user, b):
    """The answer of app/auth and app/authorizeuser: may this user watch this broadcast, and with which limits."""
    ok = b.get("require_login") != "ppv" or b["id"] in user.get("purchases", []) or user.get("type") == 1
    order = f"{user['id']}-{b['id']}"
    limit = {"order_number": order, "service_url": f"{BASE}api/client/concurrency", "signature": sign(order),
             "concurrent_viewers": b.get("_concurrent_viewers", -1), "timeout": 60, "heartbeat_interval": 30}
    return {"success": True, "authorized": ok, **({"limit": limit} if ok else {})}


def new_code(guid, broadcast_id=None, user=None):
    code = secrets.token_hex(3).upper()
    CODES[code] = {"guid": guid, "broadcast_id": broadcast_id, "user": user}
    return code


def find_user(form):
    email = (form.get("email") or "").strip().lower()
    user = next((u for u in USERS if u["email"] == email), None)
    if not user and email:  # a new person signs up with their address
        user = {"id": 1000 + len(USERS), "name": form.get("name") or email.split("@")[0], "email": email, "provider": "email"}
        USERS.append(user)
    return user


def attach(path, form, wants_json):
    """auth/code: a person enters the code shown on their device; auth/app: the device GUID comes in the link."""
    user = find_user(form)
    if path == "/auth/code":
        entry = CODES.get((form.get("code") or "").strip().upper())
        if not entry or not user:
            return (404, error(404, "Unknown code or missing email")) if wants_json else (404, page("Unknown code or missing email."))
        entry["user"] = user
    elif user and form.get("device_guid"):
        new_code(form["device_guid"], user=user)
    else:
        return 400, error(400, "device_guid and email are required")
    if form.get("redirect"):
        return 302, form["redirect"]
    return (200, {"success": True, "user_id": user["id"]}) if wants_json else (200, page(f"Signed in as {escape(user['email'])}. Go back to your device."))


def page(text, fields=()):
    inputs = "".join(f'<p><label>{n} <input name="{n}" value="{escape(v)}"></label></p>' for n, v in fields)
    form = f'<form method="post">{inputs}<button>Sign in</button></form>' if fields else ""
    return f"<!doctype html><html><body><h1>Stand-in sign in</h1><p>{text}</p>{form}</body></html>"


def post_api(path, body, h):
    if path == "/api/client/app/code":
        if not body.get("device_guid"):
            return 200, error(400, "device_guid is required")
        return 200, {"success": True, "code": new_code(body["device_guid"], body.get("broadcast_id"))}
    if path == "/api/client/app/token":
        code = next((c for c, e in CODES.items() if e["guid"] == body.get("device_guid") and e["user"]), None)
        if not code:
            return 200, {"success": False}
        token = secrets.token_urlsafe(24)
        TOKENS[token] = CODES.pop(code)
        return 200, {"success": True, "user": user_view(TOKENS[token]["user"], token)}
    if path == "/api/client/app/logout":
        return 200, {"success": TOKENS.pop(body.get("token"), None) is not None}
    if path == "/api/client/app/authorizeuser":
        bearer = (h.headers.get("Authorization") or "").removeprefix("Bearer ")
        if bearer not in TOKENS:
            return 401, ""
        body = {**body, "token": bearer}
    if path in ("/api/client/app/auth", "/api/client/app/authorizeuser"):
        entry, b = TOKENS.get(body.get("token") or ""), by_id(BROADCASTS, body.get("broadcast_id"))
        if not entry:
            return 200, error(401, "Invalid or expired token")
        return (200, authorize(entry["user"], b)) if b else (200, error(404, "Broadcast not found"))
    if path == "/api/client/broadcast/appAuthStart":
        user = next((e["user"] for e in TOKENS.values() if e["guid"] == body.get("device_guid")), None)
        b = by_id(BROADCASTS, body.get("broadcast_id"))
        if not b:
            return 200, error(404, "Broadcast not found")
        answer = authorize(user, b) if user else {"success": True, "authorized": False}
        return 200, answer if answer["authorized"] else {**answer, "code": new_code(body.get("device_guid"), b["id"])}
    if path == "/api/client/concurrency":
        return concurrency(body)
    m = re.fullmatch(r"/api/broadcast/auth/(\d+)", path)
    if m:
        b = by_id(BROADCASTS, int(m[1]))
        return (200, geo_check(b, body)) if b else (404, error(404, "Broadcast not found"))
    return 404, error(404, f"No such path: {path}")


def concurrency(body):
    """Heartbeat of one player: kicks it when the order already has concurrent_viewers other live players."""
    order, player = body.get("orderNumber", ""), body.get("playerFingerprint")
    if not hmac.compare_digest(body.get("signature", ""), sign(order)):
        return 403, error(403, "Bad signature")
    now, seen = time.time(), VIEWERS.setdefault(order, {})
    for stale in [p for p, t in seen.items() if now - t > body.get("timeout", 60)]:
        del seen[stale]
    kick = body.get("concurrentViewers", -1) >= 0 and player not in seen and len(seen) >= body["concurrentViewers"]
    if not kick:
        seen[player] = now
    return 200, {"kick": kick}


def store_upload(raw):
    """Keeps what the log uploader posts: {"message": "<file text>"}."""
    try:
        message = json.loads(raw)["message"]
    except (ValueError, KeyError, TypeError):
        return 400, error(400, "Expected {\"message\": \"...\"}")
    os.makedirs(UPLOADS, exist_ok=True)
    name = f"{datetime.now().strftime('%Y%m%d-%H%M%S')}-{secrets.token_hex(3)}.log"
    with open(os.path.join(UPLOADS, name), "w", encoding="utf-8") as f:
        f.write(message)
    return 200, {"success": True, "stored": name}


def read_uploads():
    names = sorted(os.listdir(UPLOADS)) if os.path.isdir(UPLOADS) else []
    return 200, {"uploads": [{"name": n, "message": open(os.path.join(UPLOADS, n), encoding="utf-8").read()} for n in names]}


def get(path, q, h):
    lists = {"/api/viewer/broadcast": get_broadcasts,
             "/api/viewer/site": lambda q: (200, listing(SITES, q, SITE_FILTERS, "sites")),
             "/api/viewer/section": lambda q: (200, listing(SECTIONS, q, SECTION_FILTERS, "sections")),
             "/api/viewer/playlist": lambda q: (200, listing(PLAYLISTS, q, PLAYLIST_FILTERS, "playlists")),
             "/api/client/videoSourceSchedule": get_schedules,
             "/api/client/videoSourceSchedule/currentBroadcast": get_current_schedule,
             "/logs/upload": lambda q: read_uploads()}
    if path in lists:
        return lists[path](q)
    if path in ("/auth/code", "/auth/app"):
        fields = [("code", q.get("code", ""))] if path == "/auth/code" else [("device_guid", q.get("device_guid", ""))]
        return 200, page("Enter the code shown on your device and your email." if path == "/auth/code" else "Sign in this device.",
                         fields + [("email", ""), ("name", "")] + ([("redirect", q["redirect"])] if "redirect" in q else []))
    m = re.fullmatch(r"/(api/broadcast/vmap|state)/(\d+)", path)
    b = m and by_id(BROADCASTS, int(m[2]))
    if m and not b:
        return 404, error(404, f"Broadcast {m[2]} not found")
    if m:
        return (200, vmap(b, h.client_address[0])) if m[1] != "state" else (200, STATE_LETTERS.get(b["status"], ""))
    if re.fullmatch(r"/appconfig(-[\w-]+)?\.json", path) and os.path.isfile(os.path.join(HERE, path[1:])):
        return 200, load(path[1:])
    return 404, error(404, f"No such path: {path}")


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, payload):
        if status == 302:
            self.send_response(302)
            self.send_header("Location", payload)
            self.end_headers()
            return
        if isinstance(payload, (dict, list)):
            data, kind = json.dumps(payload).encode(), "application/json"
        else:
            kind = "text/html" if payload.startswith("<!doctype") else "application/xml" if payload.startswith("<?xml") else "text/plain"
            data = payload.encode()
        self.send_response(status)
        self.send_header("Content-Type", f"{kind}; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if status == 401:
            self.send_header("WWW-Authenticate", "Bearer")
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        try:
            with LOCK:
                if method == "GET":
                    return self.answer(*get(url.path, query, self))
                if url.path == "/logs/upload":
                    return self.answer(*store_upload(raw))
                is_json = raw.lstrip().startswith("{")
                body = json.loads(raw) if is_json else {k: v[-1] for k, v in parse_qs(raw).items()}
                if url.path in ("/auth/code", "/auth/app"):
                    return self.answer(*attach(url.path, {**query, **body}, is_json))
                return self.answer(*post_api(url.path, body if isinstance(body, dict) else {}, self))
        except (ValueError, KeyError, TypeError) as e:
            return self.answer(400, error(400, f"Bad request: {e}"))

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")


def main():
    global BASE
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    port = parser.parse_args().port
    BASE = f"http://127.0.0.1:{port}/"
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"vCloud stand-in listening on {BASE}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
