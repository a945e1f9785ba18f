"""The bot launcher that the app runs through Chaquopy (Python 3); the tests and the start run it
on Jython 2.7, so it keeps to what both have.

Every call takes d, the app's files folder, which holds config.json ({"port": ..., "licence_url":
...}). run(d) serves the bot's page and its feed on 127.0.0.1 at the configured port."""
import json
import os
import tarfile
import threading
import time

try:
    from BaseHTTPServer import BaseHTTPRequestHandler
    from SocketServer import ThreadingMixIn, TCPServer
    from urllib2 import Request, urlopen
except ImportError:
    from http.server import BaseHTTPRequestHandler
    from socketserver import ThreadingMixIn, TCPServer
    from urllib.request import Request, urlopen
try:
    from com.elvotra.signalcore import Notifier
except ImportError:
    from java import jclass
    Notifier = jclass("com.elvotra.signalcore.Notifier")

DEFAULT_PORT = 8765
_edition = {"edition": "", "device": "", "enabled": "0", "first": ""}
_state = {"running": False, "port": None}
_feed = []
_lock = threading.Lock()


def configure(edition, device, enabled, first):
    _edition.update(edition=edition, device=device, enabled=enabled, first=first)


def _path(d, name):
    return os.path.join(d, name)


def _config(d):
    with open(_path(d, "config.json")) as f:
        return json.load(f)


def _write(path, data, mode="w"):
    folder = os.path.dirname(path)
    if not os.path.isdir(folder):
        os.makedirs(folder)
    with open(path, mode) as f:
        f.write(data)


def _add(text):
    with _lock:
        _feed.append({"time": time.strftime("%H:%M:%S"), "text": text})


def ready(d):
    return os.path.isfile(_path(d, "config.json"))


def start_fresh(d):
    if not ready(d):
        _write(_path(d, "config.json"), json.dumps({"port": DEFAULT_PORT, "licence_url": ""}, indent=2))
    return "OK"


def import_backup(d, path, name, live=False):
    """A .json file becomes config.json; an archive made by export_backup is unpacked into d.
    live is True when the bot runs: the app restarts afterwards."""
    try:
        if tarfile.is_tarfile(path):
            return _unpack(d, path)
        with open(path) as f:
            config = json.load(f)
        if not isinstance(config, dict):
            raise ValueError("not a JSON object")
    except Exception as e:
        return "ERROR: %s is neither a config.json nor a backup (%s)." % (name, e)
    _write(_path(d, "config.json"), json.dumps(config, indent=2))
    return "OK: imported 1 files."


def _unpack(d, path):
    root = os.path.realpath(d)
    tar = tarfile.open(path)
    try:
        files = [m for m in tar.getmembers() if not m.isdir()]
        for m in files:
            if not m.isfile() or not os.path.realpath(_path(root, m.name)).startswith(root + os.sep):
                return "ERROR: the backup holds %s, outside the data folder." % m.name
        if "config.json" not in [os.path.normpath(m.name) for m in files]:
            return "ERROR: the backup holds no config.json."
        for m in files:
            _write(_path(root, m.name), tar.extractfile(m).read(), "wb")
        return "OK: imported %d files." % len(files)
    finally:
        tar.close()


def export_backup(d, out):
    if not ready(d):
        return "ERROR: nothing to back up yet."
    try:
        count = 0
        tar = tarfile.open(out, "w:gz")
        try:
            for folder, _, names in os.walk(d):
                for name in sorted(names):
                    tar.add(_path(folder, name), os.path.relpath(_path(folder, name), d))
                    count += 1
        finally:
            tar.close()
        return "OK: saved %d files." % count
    except Exception as e:
        return "ERROR: %s" % e


def backup_name(d):
    return time.strftime("signal-core-backup-%Y%m%d-%H%M.tgz")


def _port(d):
    return int(_config(d).get("port", DEFAULT_PORT))


def app_url(d):
    port = _state["port"] if _state["running"] else None
    if port is None:
        try:
            port = _port(d)
        except Exception:
            port = DEFAULT_PORT
    return "http://127.0.0.1:%d/" % port


def status(d):
    return json.dumps({
        "ready": ready(d), "running": _state["running"], "url": app_url(d),
        "edition": _edition["edition"], "device": _edition["device"],
        "activated": os.path.isfile(_path(d, "licence.json")),
        "alerts": json.loads(Notifier.status()),
    })


def button(data):
    _add("Button: " + data)
    return "OK"


def activate(d, code):
    """Sends the edition settings and the pass to the licence server at licence_url; it answers
    {"ok": true|false, "reason": ...}."""
    try:
        url = _config(d).get("licence_url") if ready(d) else None
        if not url:
            return "Not activated: no licence server is set (licence_url)."
        body = dict(_edition)
        body["pass"] = code
        req = Request(url, json.dumps(body).encode("utf-8"), {"Content-Type": "application/json"})
        answer = json.loads(urlopen(req, timeout=20).read().decode("utf-8"))
        if answer.get("ok") is not True:
            return "Not activated: %s" % answer.get("reason", "refused")
        _write(_path(d, "licence.json"), json.dumps(answer))
        return "Activated."
    except Exception as e:
        return "Not activated: %s" % e


class _Server(ThreadingMixIn, TCPServer):
    daemon_threads = True


class _Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.startswith("/feed"):
            with _lock:
                body, kind = json.dumps(_feed), "application/json"
        else:
            body, kind = PAGE, "text/html; charset=utf-8"
        body = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def run(d):
    """Serves until the process ends; returns the reason when it stops."""
    if not ready(d):
        return "error: no config.json"
    try:
        port = _port(d)
    except Exception as e:
        return "error: bad config.json: %s" % e
    try:
        server = _Server(("127.0.0.1", port), _Handler)
    except Exception as e:
        return "error: cannot serve on port %s: %s" % (port, e)
    _state.update(running=True, port=server.server_address[1])
    _add("Bot started on " + app_url(d))
    try:
        Notifier.post("info", "Bot started", "Serving on " + app_url(d), "start",
                      json.dumps([["Got it", "ack:start"]]), bool(Notifier.getForeground()))
        server.serve_forever()
        return "stopped"
    except Exception as e:
        return "error: %s" % e
    finally:
        _state["running"] = False
        server.server_close()


PAGE = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>Signal Core</title>
<style>body{background:#05070A;color:#E6EDF3;font-family:sans-serif;margin:0}
nav button,section button{margin:4px;padding:8px}section{padding:12px}.off{display:none}</style></head>
<body>
<nav><button onclick="show('feed')">Feed</button><button onclick="show('ctl')">Control</button></nav>
<section id="feed"><ul id="items"></ul></section>
<section id="ctl" class="off">
<p id="status"></p><p>Version <span id="version"></span>, edition <span id="edition"></span></p>
<p id="backup"></p>
<button onclick="Android.restart()">Restart</button>
<button onclick="Android.exportBackup()">Export backup</button>
<button onclick="Android.importBackup()">Import backup</button>
<button onclick="Android.alertSettings()">Alert settings</button>
<label><input type="checkbox" id="sound" onchange="Android.setStartupSound(this.checked)"> Startup sound</label>
<button onclick="Android.previewStartupSound()">Preview</button>
<span id="battery"></span> <button onclick="Android.fixBattery()">Battery</button>
<button onclick="Android.copy(JSON.parse(Android.status()).device)">Copy device id</button>
<button onclick="Android.startOver()">Start over</button>
</section>
<script>
var tab = 'feed';
function show(t) {
  tab = t;
  ['feed', 'ctl'].forEach(function (id) { document.getElementById(id).className = id == t ? '' : 'off'; });
  if (t == 'ctl' && window.Android) {
    var s = JSON.parse(Android.status());
    document.getElementById('status').textContent = (s.running ? 'Running' : 'Stopped') + ' at ' + s.url +
      (s.activated ? ', activated' : ', not activated');
    document.getElementById('version').textContent = Android.version();
    document.getElementById('edition').textContent = Android.edition();
    document.getElementById('sound').checked = Android.startupSoundOn();
    document.getElementById('battery').textContent = Android.batteryOk() ? 'Battery: unrestricted' : 'Battery: restricted';
  }
}
function scBack() { if (tab == 'feed') return false; show('feed'); return true; }
function backupResult(msg) { document.getElementById('backup').textContent = msg; }
function load() {
  fetch('/feed').then(function (r) { return r.json(); }).then(function (items) {
    var ul = document.getElementById('items'); ul.innerHTML = '';
    items.reverse().forEach(function (i) {
      var li = document.createElement('li'); li.textContent = i.time + ' ' + i.text; ul.appendChild(li);
    });
  });
}
if (window.Android) { var t = Android.takeTab(); if (t) show(t); Android.startupSound(); }
load(); setInterval(load, 3000);
</script></body></html>
"""
