#!/usr/bin/env python3
"""Stand-in for the app's backend, for tests and local runs.

It answers the app's API (every path under /api/, POST with a JSON body) from the
data shipped in datos.json next to this file: users, devices, sites, contractors,
workers and machines. Tokens, each device's default site and the clock-ins are kept
in memory and lost on restart. Photos and icons are small PNGs drawn on request.

    python3 stubs/server.py [--port 18089] [--apk target/resources.ap_] [--dispositivo ID ...]

Standard library only. Binds 127.0.0.1.
"""
import argparse
import datetime
import hashlib
import json
import os
import re
import secrets
import struct
import sys
import threading
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FMT = "%Y-%m-%dT%H:%M:%S"
DATA = {}                 # datos.json, read once at start
TOKENS = {}               # token -> user name
DEFAULT_SITE = {}         # device id -> idObra
OPEN = {}                 # (idObra, "T"|"M", key) -> fecha of the open entry
LOG = []                  # (idObra, "T"|"M", key, accion, fecha) of accepted clockings
POLICY_PENDING = set()    # users who still have the privacy notice to accept
LOCK = threading.Lock()
APK = "target/resources.ap_"


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


# ---------------------------------------------------------------- images
def png(rgb, size=32):
    """A solid square PNG of the given colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def colour(name):
    return hashlib.md5(name.encode()).digest()[:3]


# ---------------------------------------------------------------- data look-ups
def today():
    return datetime.date.today().isoformat()


def iso(d):
    return d + "T00:00:00" if d and len(d) == 10 else (d or "")


def site(id_obra):
    return next((o for o in DATA["obras"] if str(o["idObra"]) == str(id_obra) or o["codigoObra"] == id_obra), None)


def contrata(cid):
    return next(c for c in DATA["contratas"] if c["id"] == cid)


def contratas_in(s):
    return [c for c in DATA["contratas"] if s["idObra"] in c["obras"]]


def workers_in(s):
    ids = {c["id"] for c in contratas_in(s)}
    return [w for w in DATA["trabajadores"] if w["contrata"] in ids]


def machines_in(s):
    ids = {c["id"] for c in contratas_in(s)}
    return [m for m in DATA["maquinarias"] if m["contrata"] in ids]


def worker_ids(w):
    ids = {w["codigo"].upper(), w["nif"].upper()}
    if w.get("run"):
        ids |= {w["run"].upper(), w["run"].replace("-", "").upper(), "CL" + w["run"].replace("-", "").upper()}
    return ids


def find_worker(s, code, cid=""):
    code = (code or "").strip().upper()
    return next((w for w in workers_in(s) if code in worker_ids(w) and (not cid or w["contrata"] == str(cid))), None)


def find_machine(s, code, cid=""):
    code = (code or "").strip().upper()
    return next((m for m in machines_in(s) if code in (m["matricula"].upper(), m["codigoMaquinaria"].upper())
                 and (not cid or m["contrata"] == str(cid))), None)


def documents(docs):
    """Documents grouped by "grupo"; an expired one is red whatever its stored state."""
    out = {}
    for d in docs:
        doc = {k: v for k, v in d.items() if k != "grupo"}
        doc["fechaSubidaDocumento"] = iso(d.get("fechaSubidaDocumento"))
        if d.get("fechaCaducidad"):
            doc["fechaCaducidad"] = iso(d["fechaCaducidad"])
            if d["fechaCaducidad"] < today():
                doc["estado"] = "R"
                doc.setdefault("observaciones", "Documento caducado")
        out.setdefault(d["grupo"], []).append(doc)
    return out


def expired(item):
    return bool(item.get("fechaSalida")) and item["fechaSalida"] < today()


def site_block(s):
    return {"idObra": s["idObra"], "codigoInterno": s["codigoObra"], "descripcion": s["descripcionObra"],
            "cif": s["cifPropietario"],
            "informacionConstructora": {"descripcion": s["descConstructora"], "cif": s["cifConstructora"]}}


def contrata_block(c):
    return {"id": c["id"], "nombre": c["nombre"], "descripcion": c["nombre"], "cif": c["cif"]}


def flags(item):
    return {k: bool(item.get(k)) for k in ("enAuditoria", "enVigilanciaEspecial", "enRecursoPreventivo", "enGerem")}


def worker_detail(w, s, base):
    icon = lambda name: f"{base}/iconos/{name}.png"
    oficios = [dict(o, icono=icon(o["icono"])) for o in w.get("oficios", [])]
    general = {k: w.get(k, "") for k in ("nombre", "apellidos", "genero", "categoria", "categoriaEstado",
                                          "numeroSeguridadSocial", "estado", "acreditacion", "estadoGeneral", "fechaSalida")}
    general.update(nifTrabajador=w["nif"], codigoTrabajador=w["codigo"], run=w.get("run", ""),
                   codigoGlobalEmpleado=w["codigo"], codigoExpedienteInterno="EXP-" + w["codigo"][2:],
                   urlFoto=f"{base}/fotos/{w['nif']}.png",
                   informacionEpis=[dict(e, icono=icon(e["icono"])) for e in w.get("epis", [])],
                   autorizacionesDeMaquinaria=[dict(m, icono=icon(m["icono"])) for m in w.get("maquinaria", [])],
                   informacionOficios=oficios)
    control = dict(flags(w), fechaSalidaExpirada=expired(w), fechaSalida=iso(w.get("fechaSalida")),
                   informacionOficiosEnObra=oficios,
                   informacionRiesgosTrabajador=[dict(r, icono=icon(r["icono"])) for r in w.get("riesgos", [])])
    return {"informacionTrabajador": {
                "informacionGeneral": general,
                "metaInformacion": {"ocultarDocumentos": False, "ocultarSemaforos": False},
                "informacionDocumental": {"documentos": documents(w.get("documentos", []))},
                "informacionDocumentalTrabajadorEspecificaContrata": control},
            "informacionObra": site_block(s), "informacionContrata": contrata_block(contrata(w["contrata"]))}


def machine_detail(m, s):
    general = {k: m[k] for k in ("matricula", "codigoMaquinaria", "descripcion", "estadoGeneral")}
    return {"informacionContrata": contrata_block(contrata(m["contrata"])), "informacionObra": site_block(s),
            "informacionMaquinaria": {
                "informacionGeneral": general,
                "informacionDocumental": {"documentos": documents(m.get("documentos", []))},
                "informacionDocumentalMaquinariaEspecificaContrata":
                    dict(flags(m), fechaSalidaExpirada=expired(m), fechaSalida=iso(m.get("fechaSalida")))}}


# ---------------------------------------------------------------- clock-ins
def clock(s, f):
    """One fichaje: validates it against the open entries, records it, returns its result."""
    r = {"idItem": str(f.get("idItem", "")), "codContrata": "", "descContrata": "", "idContrata": "",
         "codObra": s["idObra"], "descObra": s["descripcionObra"], "cifObra": s["cifPropietario"],
         "descConstructora": s["descConstructora"], "cifConstructora": s["cifConstructora"],
         "est": "", "estado": "", "fechaEntrada": "", "error": "", "info": ""}
    accion, fecha, cid = str(f.get("accion", "")).upper(), str(f.get("fecha", "")), str(f.get("cid") or "")
    if f.get("codM"):
        kind, code = "M", str(f["codM"])
        item = find_machine(s, code, cid)
        r["infoMaquinaria"] = {"descripcion": "", "est": "", "codM": code, "contrataNombre": ""}
        if item:
            r["infoMaquinaria"].update(descripcion=item["descripcion"], est=item["estadoGeneral"], codM=item["matricula"])
            r["est"], key = item["estadoGeneral"], item["matricula"]
    else:
        kind, code = "T", str(f.get("run") or f.get("codT") or "")
        item = find_worker(s, code, cid)
        r["infoTrabajador"] = {"nombre": "", "apellidos": "", "codT": code, "contrataNombre": "", "img": ""}
        if item:
            r["infoTrabajador"].update(nombre=item["nombre"], apellidos=item["apellidos"], img=f"/fotos/{item['nif']}.png",
                                       codT=item["run"] if f.get("run") and item.get("run") else item["codigo"])
            r["est"], r["estado"], key = item["estadoGeneral"], item["estado"], item["nif"]
    if item:
        c = contrata(item["contrata"])
        r.update(codContrata=c["cif"], descContrata=c["nombre"], idContrata=c["id"])
        (r.get("infoMaquinaria") or r["infoTrabajador"])["contrataNombre"] = c["nombre"]
        caducados = [d["nombreDocumento"] for d in item.get("documentos", []) if d.get("fechaCaducidad", "9") < today()]
        if caducados:
            r["mensajeInfoAdicional"] = "Documentos caducados: " + ", ".join(caducados)
    try:
        when = datetime.datetime.strptime(fecha[:19], FMT)
        r["fechaEntrada"] = when.strftime(FMT)
    except ValueError:
        when = None
    if not code:
        r["error"] = "Fichaje sin código de trabajador ni de maquinaria"
    elif not item:
        r["error"] = ("Maquinaria no encontrada en la obra" if kind == "M" else "Trabajador no encontrado en la obra")
    elif accion not in ("ENTRADA", "SALIDA"):
        r["error"] = "Acción de fichaje no válida"
    elif when is None:
        r["error"] = "Fecha de fichaje no válida"
    if r["error"]:
        return r
    slot = (s["idObra"], kind, key)
    with LOCK:
        opened = OPEN.get(slot)
        if accion == "ENTRADA":
            if opened:
                r["error"] = "Ya tiene una entrada sin salida registrada (" + opened + ")"
            elif kind == "T" and item["estado"] == "D":
                r["error"] = "Acceso a la obra denegado"
            elif expired(item):
                r["error"] = "La fecha de salida de la obra ya está informada"
            else:
                OPEN[slot] = r["fechaEntrada"]
        else:
            if not opened:
                r["error"] = "Salida sin entrada registrada en la obra"
            elif opened > r["fechaEntrada"]:
                r["error"] = "La salida es anterior a la entrada (" + opened + ")"
            else:
                del OPEN[slot]
        if not r["error"]:
            LOG.append(slot + (accion, r["fechaEntrada"]))
            r["info"] = "Entrada registrada" if accion == "ENTRADA" else "Salida registrada"
    return r


# ---------------------------------------------------------------- API handlers (ctx: body, user, device, site, base)
def sites_answer(ctx):
    user = next(u for u in DATA["usuarios"] if u["usuario"] == ctx["user"])
    short = lambda o: {k: o[k] for k in ("idObra", "cifPropietario", "codigoObra", "descripcionObra")}
    return {"resultadoObrasAsociadas": {"obraPorDefecto": short(ctx["site"]),
                                        "obrasAsocidas": [short(site(i)) for i in user["obras"] if site(i)]}}


def api_assign(ctx):
    user = next(u for u in DATA["usuarios"] if u["usuario"] == ctx["user"])
    target = site(str(ctx["body"].get("idObra", "")))
    if not target or target["idObra"] not in user["obras"]:
        raise ApiError(403, "No tiene permiso para usar esa obra")
    with LOCK:
        DEFAULT_SITE[ctx["device"]] = target["idObra"]
    ctx["site"] = target
    return sites_answer(ctx)


def api_summary(ctx):
    s, day = ctx["site"], today()
    with LOCK:
        attending = {k for (o, kind, k, acc, f) in LOG if o == s["idObra"] and kind == "T" and acc == "ENTRADA" and f[:10] == day}
        inside = sum(1 for (o, kind, _) in OPEN if o == s["idObra"] and kind == "T")
    return {"diasSinAccidentes": s["diasSinAccidentes"], "numDiasTrabajados": s["numDiasTrabajados"],
            "numHorasTrabajadas": s["numHorasTrabajadas"], "numContratasProyecto": len(contratas_in(s)),
            "numMaquinasProyecto": len(machines_in(s)), "numTrabajadoresAsistentesDia": len(attending),
            "numTrabajadoresConEntradaSinSalida": inside}


def api_clock(ctx):
    fichajes = ctx["body"].get("fichajes")
    if not isinstance(fichajes, list):
        raise ApiError(400, "Falta la lista de fichajes")
    return {"resultadosFichajes": [clock(ctx["site"], f if isinstance(f, dict) else {}) for f in fichajes]}


def api_worker(ctx):
    req = ctx["req"]
    code = req.get("nifTrabajador") or req.get("trabajadorNif")
    w = find_worker(ctx["site"], code, str(req.get("contrataId") or ""))
    return worker_detail(w, ctx["site"], ctx["base"]) if w else {"error": "Trabajador no encontrado en la obra"}


def api_machine(ctx):
    req, s = ctx["req"], ctx["site"]
    if req.get("idObra"):
        s = site(str(req["idObra"]))
        if not s:
            return {"error": "Obra no encontrada"}
    m = find_machine(s, req.get("matricula"), str(req.get("contrataId") or ""))
    return machine_detail(m, s) if m else {"error": "Maquinaria no encontrada en la obra"}


def api_worker_list(ctx):
    s, photos = ctx["site"], ctx["req"].get("foto", True) is not False
    out = []
    for c in contratas_in(s):
        ws = [w for w in workers_in(s) if w["contrata"] == c["id"]]
        out.append({"informacionContrata": {k: c[k] for k in ("id", "nombre", "cif")}, "informacionTrabajadores": [
            {"informacionGeneral": dict({k: w[k] for k in ("nombre", "apellidos", "acreditacion", "estado", "estadoGeneral")},
                                        nifTrabajador=w["nif"], urlFoto=f"{ctx['base']}/fotos/{w['nif']}.png" if photos else "")}
            for w in ws]})
    return {"informacionContratas": out}


def api_machine_list(ctx):
    s = site(str(ctx["req"].get("idObra"))) if ctx["req"].get("idObra") else ctx["site"]
    if not s:
        raise ApiError(404, "Obra no encontrada")
    return {"informacionContratas": [
        {"informacionContrata": {k: c[k] for k in ("id", "nombre", "cif")}, "informacionMaquinarias": [
            {"informacionGeneral": {k: m[k] for k in ("matricula", "codigoMaquinaria", "estadoGeneral", "descripcion")}}
            for m in machines_in(s) if m["contrata"] == c["id"]]}
        for c in contratas_in(s)]}


def api_policy(ctx):
    with LOCK:
        if ctx["body"].get("aceptar") is True:
            POLICY_PENDING.discard(ctx["user"])
        return {"politicaPendiente": True} if ctx["user"] in POLICY_PENDING else {"politicaPendiente": False}


ROUTES = {  # path -> (handler, needs a known device)
    "/api/politica": (api_policy, False),
    "/api/obra/resumen": (api_summary, True),
    "/api/fichajes": (api_clock, True),
    "/api/maquinaria/contrata": (api_machine, True),
    "/api/maquinaria/obra": (api_machine, True),
    "/api/trabajador": (api_worker, True),
    "/api/trabajador/nif": (api_worker, True),
    "/api/obras": (sites_answer, True),
    "/api/obras/asignar": (api_assign, True),
    "/api/bbdd/trabajadores": (api_worker_list, True),
    "/api/bbdd/maquinarias": (api_machine_list, True),
}


def api_crc(body):
    try:
        with zipfile.ZipFile(APK) as z:
            return {"crcValido": str(z.getinfo("classes.dex").CRC) == str(body.get("crc", "")).strip()}
    except (OSError, KeyError, zipfile.BadZipFile):
        return {"crcValido": False}


def api_login(body):
    user = next((u for u in DATA["usuarios"] if u["usuario"] == body.get("userName")
                 and u["password"] == body.get("password")), None)
    if not user:
        raise ApiError(401, "Usuario o contraseña incorrectos")
    known_device(body)
    token = secrets.token_urlsafe(32)
    with LOCK:
        TOKENS[token] = user["usuario"]
    return {"access_token": token, "token_type": "bearer"}


def known_device(body):
    req = body.get("request") if isinstance(body.get("request"), dict) else {}
    device = str(body.get("idDispositivo") or req.get("idDispositivo") or "")
    with LOCK:
        if device not in DEFAULT_SITE:
            raise ApiError(403, "Dispositivo no registrado")
        return device, site(DEFAULT_SITE[device])


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, status, payload, ctype="application/json; charset=utf-8"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def user(self):
        auth = self.headers.get("Authorization", "")
        with LOCK:
            return TOKENS.get(auth[7:].strip()) if auth[:7].lower() == "bearer " else None

    def do_GET(self):
        m = re.fullmatch(r"/(fotos|iconos)/([\w.-]+)\.png", self.path.split("?")[0])
        if not m:
            return self.send(404, {"error": "Recurso no encontrado"})
        if m.group(1) == "iconos":
            return self.send(200, png(colour(m.group(2))), "image/png")
        if not self.user():
            return self.send(401, {"error": "No autorizado"})
        w = next((w for w in DATA["trabajadores"] if m.group(2).upper() in worker_ids(w)), None)
        return self.send(200, png(colour(w["nif"])), "image/png") if w else self.send(404, {"error": "Foto no encontrada"})

    def do_POST(self):
        path = self.path.split("?")[0].rstrip("/")
        try:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                body = json.loads(raw or b"{}")
            except ValueError:
                body = None
            if not isinstance(body, dict):
                raise ApiError(400, "Petición no válida: se esperaba un objeto JSON")
            if path == "/api/crc":
                return self.send(200, api_crc(body))
            if path == "/api/login":
                return self.send(200, api_login(body))
            route = ROUTES.get(path)
            if not route and not path.startswith("/api/terminal/"):
                raise ApiError(404, "Ruta no encontrada")
            user = self.user()
            if not user:
                raise ApiError(401, "No autorizado")
            req = body.get("request") if isinstance(body.get("request"), dict) else {}
            ctx = {"body": body, "req": req, "user": user, "base": "http://" + self.headers.get("Host", "127.0.0.1")}
            if not route:  # /api/terminal/<accion>: login with a saved token
                device, _ = known_device(body)
                return self.send(200, {"usuario": user, "terminal": device})
            if route[1]:
                ctx["device"], ctx["site"] = known_device(body)
            self.send(200, route[0](ctx))
        except ApiError as e:
            self.send(e.status, {"error": e.message})
        except Exception as e:  # a bug here must not hang the app
            print("error:", repr(e), file=sys.stderr)
            self.send(500, {"error": "Error interno del servidor"})


def main():
    global DATA, APK
    p = argparse.ArgumentParser(description="Stand-in for the app's backend.")
    p.add_argument("--port", type=int, default=18089)
    p.add_argument("--apk", default="target/resources.ap_", help="zip whose classes.dex CRC /api/crc accepts")
    p.add_argument("--datos", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "datos.json"))
    p.add_argument("--dispositivo", action="append", default=[], help="register one more device id (default site: the first)")
    a = p.parse_args()
    APK = a.apk
    with open(a.datos, encoding="utf-8") as f:
        DATA = json.load(f)
    DEFAULT_SITE.update({d["id"]: d["obraPorDefecto"] for d in DATA["dispositivos"]})
    DEFAULT_SITE.update({d: DATA["obras"][0]["idObra"] for d in a.dispositivo})
    POLICY_PENDING.update(u["usuario"] for u in DATA["usuarios"] if u.get("politicaPendiente"))
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    server.daemon_threads = True
    print(f"stub listening on http://127.0.0.1:{a.port}/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
