"""Stand-in for Chaquopy's `java` module, run in the python3 child that stubs/com/chaquo/python/Python.java
starts. jclass(name) gives a class whose call constructs a Java object and whose attributes call static
methods; the objects' attributes call their methods. Messages are JSON lines: requests to Java on
stdout, Java's requests and replies on stdin (bytes as base64, Java objects as numbered references)."""
import base64
import importlib
import itertools
import json
import sys
import threading

_channel = sys.stdout
sys.stdout = sys.stderr
_lock = threading.Lock()
_ids = itertools.count(1)
_waiting = {}


def _send(message):
    with _lock:
        _channel.write(json.dumps(message) + "\n")
        _channel.flush()


def _wrap(value):
    if isinstance(value, (bytes, bytearray)):
        return {"bytes": base64.b64encode(value).decode()}
    if isinstance(value, _Object):
        return {"ref": value._ref}
    if isinstance(value, (list, tuple)):
        return [_wrap(item) for item in value]
    return value


def _unwrap(value):
    if isinstance(value, dict):
        return base64.b64decode(value["bytes"]) if "bytes" in value else _Object(value["ref"])
    return value


def _request(**message):
    number = next(_ids)
    box = _waiting[number] = [threading.Event(), None]
    _send(dict(message, id=number))
    box[0].wait()
    if "error" in box[1]:
        raise Exception(box[1]["error"])
    return _unwrap(box[1].get("result"))


class _Object:
    def __init__(self, ref):
        self._ref = ref

    def __getattr__(self, name):
        return lambda *args: _request(op="call", ref=self._ref, name=name, args=_wrap(args))

    def __del__(self):
        try:
            _send({"op": "free", "ref": self._ref, "id": 0})
        except Exception:
            pass


class _Class:
    def __init__(self, name):
        self._name = name

    def __call__(self, *args):
        return _request(op="new", cls=self._name, args=_wrap(args))

    def __getattr__(self, name):
        return lambda *args: _request(op="static", cls=self._name, name=name, args=_wrap(args))


def jclass(name):
    return _Class(name)


def _call(message):
    try:
        function = getattr(importlib.import_module(message["module"]), message["name"])
        reply = {"result": _wrap(function(*map(_unwrap, message["args"])))}
    except Exception as error:
        reply = {"error": repr(error)}
    _send(dict(reply, reply=message["id"]))


def serve():
    for line in sys.stdin:
        message = json.loads(line)
        if "reply" in message:
            box = _waiting.pop(message["reply"])
            box[1] = message
            box[0].set()
        else:
            threading.Thread(target=_call, args=(message,), daemon=True).start()
