"""Ruang Edit's local studio, started by StudioActivity through Chaquopy: start(files_dir) serves the
studio page on 127.0.0.1 and returns [origin, cookie]. Every request needs the studio_local cookie.
The page exports clips frame by frame to AndroidAvc and saves covers; both are published to
Downloads by LocalExport and served back under /media/ and /cover/."""
import hmac
import http.cookies
import json
import os
import re
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

from java import jclass

PAGE = """<!doctype html>
<html lang="id">
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Ruang Edit</title>
<style>
body { background: #0e1115; color: #eef1f5; font: 16px sans-serif; margin: 16px; }
button, input, textarea { font: inherit; margin: 4px 4px 4px 0; }
textarea { box-sizing: border-box; width: 100%; }
video { display: block; max-width: 100%; }
a { color: #7fb2ff; }
</style>
<h1>Ruang Edit</h1>
<input id="pick" type="file" accept="video/*" multiple>
<ul id="clips"></ul>
<textarea id="caption" rows="3" placeholder="Tulis caption di sini"></textarea>
<button id="copy">Salin caption</button>
<button id="csv">Unduh CSV</button>
<p id="status"></p>
<script>
const clips = [];
const status = text => document.getElementById('status').textContent = text;
const seek = (video, time) => new Promise(done => { video.onseeked = done; video.currentTime = time; });

async function post(path, body) {
  const response = await fetch(path, { method: 'POST', body });
  if (!response.ok) throw Error(await response.text());
  return response.json();
}

function button(text, action) {
  const element = document.createElement('button');
  element.textContent = text;
  element.onclick = async () => {
    element.disabled = true;
    try { await action(); } catch (error) { status('Gagal: ' + error.message); }
    element.disabled = false;
  };
  return element;
}

// RGBA pixels to planar I420 (BT.709, limited range): the Y plane, then U, then V.
function i420(rgba, width, height) {
  const out = new Uint8Array(width * height * 3 / 2), u = width * height, v = u + u / 4;
  for (let y = 0; y < height; y++) for (let x = 0; x < width; x++) {
    const i = (y * width + x) * 4, r = rgba[i], g = rgba[i + 1], b = rgba[i + 2];
    out[y * width + x] = 16 + (47 * r + 157 * g + 16 * b) / 256;
    if (!(x & 1) && !(y & 1)) {
      const c = y / 2 * (width / 2) + x / 2;
      out[u + c] = 128 + (-26 * r - 87 * g + 112 * b) / 256;
      out[v + c] = 128 + (112 * r - 102 * g - 10 * b) / 256;
    }
  }
  return out;
}

function canvasOf(video) {
  const scale = Math.min(1, 1280 / Math.max(video.videoWidth, video.videoHeight));
  const canvas = document.createElement('canvas');
  canvas.width = Math.round(video.videoWidth * scale / 2) * 2;
  canvas.height = Math.round(video.videoHeight * scale / 2) * 2;
  return canvas;
}

async function exportClip(clip, result) {
  const video = clip.video, canvas = canvasOf(video), { width, height } = canvas;
  const context = canvas.getContext('2d', { willReadFrequently: true });
  const { id } = await post(`/export?width=${width}&height=${height}`);
  for (let time = 0; time < video.duration; time += 1 / 30) {
    await seek(video, time);
    context.drawImage(video, 0, 0, width, height);
    await post(`/export/${id}/frame`, i420(context.getImageData(0, 0, width, height).data, width, height));
    status(`Mengekspor ${clip.name}: ${Math.round(100 * time / video.duration)}%`);
  }
  const saved = await post(`/export/${id}/finish`);
  clip.media = saved.url;
  const link = document.createElement('a');
  link.href = saved.url;
  link.download = saved.url.split('/').pop();
  link.textContent = 'Simpan video';
  const player = document.createElement('video');
  player.src = saved.url;
  player.controls = true;
  result.replaceChildren(player, link);
  status(`Video tersimpan di ${saved.saved}`);
}

async function saveCover(clip, result) {
  const canvas = canvasOf(clip.video);
  canvas.getContext('2d').drawImage(clip.video, 0, 0, canvas.width, canvas.height);
  const jpeg = await new Promise(done => canvas.toBlob(done, 'image/jpeg', 0.9));
  const saved = await post('/cover', jpeg);
  clip.cover = saved.url;
  result.replaceChildren(button('Buka cover', () => window.open(saved.url)));
  status(`Cover tersimpan di ${saved.saved}`);
}

document.getElementById('pick').onchange = event => {
  for (const file of event.target.files) {
    const clip = { name: file.name, video: document.createElement('video') };
    clip.video.src = URL.createObjectURL(file);
    clip.video.controls = true;
    clip.video.muted = true;
    clip.video.preload = 'auto';
    const item = document.createElement('li'), media = document.createElement('div'), cover = document.createElement('div');
    item.append(file.name, clip.video, button('Ekspor klip', () => exportClip(clip, media)),
      button('Simpan cover', () => saveCover(clip, cover)), media, cover);
    document.getElementById('clips').append(item);
    clips.push(clip);
  }
};

document.getElementById('copy').onclick = () => {
  const caption = document.getElementById('caption');
  caption.focus();
  caption.select();
  status(document.execCommand('copy') ? 'Caption disalin.' : 'Caption gagal disalin.');
};

document.getElementById('csv').onclick = () => {
  const caption = document.getElementById('caption').value;
  const rows = [['nama', 'durasi_detik', 'video', 'cover', 'caption']].concat(clips.map(clip =>
    [clip.name, clip.video.duration.toFixed(1), clip.media || '', clip.cover || '', caption]));
  const csv = rows.map(row => row.map(value => '"' + String(value).replace(/"/g, '""') + '"').join(',')).join('\\r\\n');
  const link = document.createElement('a');
  link.href = URL.createObjectURL(new Blob([csv], { type: 'text/csv' }));
  link.download = 'tiktok-studio.csv';
  link.click();
};
</script>
</html>
"""

SERVED = re.compile(r"/(media|cover)/([0-9a-f]{16}\.(?:mp4|jpg))")
EXPORT = re.compile(r"/export/([0-9a-f]{16})/(frame|finish)")


def start(files_dir):
    cookie = secrets.token_urlsafe(32)
    folders = {kind: os.path.join(files_dir, kind) for kind in ("media", "cover")}
    for folder in folders.values():
        os.makedirs(folder, exist_ok=True)
    exports = {}
    avc = jclass("id.tallefen.studio.AndroidAvc")
    local_export = jclass("id.tallefen.studio.LocalExport")

    class Studio(BaseHTTPRequestHandler):
        def allowed(self):
            cookies = http.cookies.SimpleCookie(self.headers.get("Cookie", ""))
            sent = cookies["studio_local"].value if "studio_local" in cookies else ""
            if hmac.compare_digest(sent.encode(), cookie.encode()):
                return True
            self.reply(403, b"Akses ditolak", "text/plain; charset=utf-8")
            return False

        def reply(self, status, body, kind):
            self.send_response(status)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            self.send_header("Cache-Control", "no-store")
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            if not self.allowed():
                return
            path = urlsplit(self.path).path
            served = SERVED.fullmatch(path)
            if path == "/":
                self.reply(200, PAGE.encode(), "text/html; charset=utf-8")
            elif served and os.path.isfile(os.path.join(folders[served[1]], served[2])):
                with open(os.path.join(folders[served[1]], served[2]), "rb") as file:
                    self.reply(200, file.read(), "video/mp4" if served[1] == "media" else "image/jpeg")
            else:
                self.reply(404, b"Tidak ditemukan", "text/plain; charset=utf-8")

        def do_POST(self):
            if not self.allowed():
                return
            address = urlsplit(self.path)
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            step = EXPORT.fullmatch(address.path)
            try:
                if address.path == "/export":
                    query = parse_qs(address.query)
                    name = secrets.token_hex(8)
                    path = os.path.join(folders["media"], name + ".mp4")
                    exports[name] = (path, avc(path, int(query["width"][0]), int(query["height"][0])))
                    result = {"id": name}
                elif address.path == "/cover":
                    name = secrets.token_hex(8) + ".jpg"
                    path = os.path.join(folders["cover"], name)
                    with open(path, "wb") as file:
                        file.write(body)
                    result = {"url": "/cover/" + name, "saved": local_export.publish(path, "cover")}
                elif step and step[1] in exports:
                    path, encoder = exports[step[1]]
                    if step[2] == "frame":
                        encoder.frame(body)
                        result = {}
                    else:
                        del exports[step[1]]
                        encoder.finish()
                        result = {"url": "/media/" + step[1] + ".mp4", "saved": local_export.publish(path, "video")}
                else:
                    self.reply(404, b"Tidak ditemukan", "text/plain; charset=utf-8")
                    return
            except Exception as error:
                if step and step[1] in exports:
                    exports.pop(step[1])[1].close()
                self.reply(500, str(error).encode(), "text/plain; charset=utf-8")
                return
            self.reply(200, json.dumps(result).encode(), "application/json")

    server = ThreadingHTTPServer(("127.0.0.1", 0), Studio)
    server.daemon_threads = True
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return ["http://127.0.0.1:%d" % server.server_port, cookie]
