#!/usr/bin/env python3
"""Stand-in for the app's server and for the geocoding service, so that the app runs on this machine.

It answers the launch check, login, password recovery and geocoding from a JSON data file
(the key, the current app version, the users, the addresses): stubs/datos.json when none is given.
Start: python3 stubs/servidor.py [data file] [port, 8080 by default]
"""
import json
import os
import sys
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

ARCHIVO = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "datos.json")
PUERTO = int(sys.argv[2]) if len(sys.argv) > 2 else 8080
with open(ARCHIVO, encoding="utf-8") as f:
    DATOS = json.load(f)


def plano(texto):
    """The text in lower case, without accents."""
    return "".join(c for c in unicodedata.normalize("NFD", texto.lower()) if not unicodedata.combining(c))


def usuario(campo, valor):
    return next((u for u in DATOS["usuarios"] if str(u[campo]).lower() == valor.lower()), None)


def texto(datos, campo):
    """A value that the app sent percent-encoded as ISO-8859-1."""
    return unquote_plus(str(datos.get(campo, "")), encoding="latin-1")


def verifica(datos):
    if datos.get("Version") != DATOS["version"]:
        return {"version": DATOS["version"]}
    u = usuario("id", datos.get("Id", ""))
    if u is None:
        return {"noExiste": "El usuario no existe"}
    if not u["habilitado"]:
        return {"inhabilitado": "Cuenta inhabilitada"}
    if u["web"]:
        return {"web": "Cuenta creada en la web"}
    if not u["verificado"]:
        return {"noVerificado": "Cuenta sin verificar"}
    return {"OK": "Habilitado"}


def login(datos):
    u = usuario("email", texto(datos, "Email"))
    if u is None:
        return {"usererror": "Usuario inexistente"}
    if u["clave"] != texto(datos, "Pass"):
        return {"passerror": "Clave incorrecta"}
    return {"OK": "Bienvenido", "id": u["id"]}


def recupera(datos):
    u = usuario("email", texto(datos, "Email"))
    if u is None:
        return {"usererror": "Usuario inexistente"}
    print(f"Para: {u['email']}\nAsunto: Recuperar contraseña\n\nHola {u['nombre']}: recibimos una "
          "solicitud para recuperar su contraseña. Si no la hizo usted, ignore este correo.\n", flush=True)
    return {"OK": "Correo enviado"}


def resultado(d):
    partes = [(d.get("numero"), ["street_number"]), (d.get("calle"), ["route"]),
              (d["localidad"], ["locality", "political"])]
    return {"formatted_address": d["direccion"],
            "geometry": {"location": {"lat": d["lat"], "lng": d["lng"]}},
            "address_components": [{"long_name": n, "short_name": n, "types": t} for n, t in partes if n],
            "types": d["tipos"]}


def geocodifica(datos):
    if "latlng" in datos:
        lat, lng = (float(x) for x in datos["latlng"].split(","))
        halladas = sorted(DATOS["direcciones"], key=lambda d: (d["lat"] - lat) ** 2 + (d["lng"] - lng) ** 2)[:1]
    else:
        buscada = plano(datos.get("address", "").strip())
        halladas = [d for d in DATOS["direcciones"] if buscada and buscada in plano(d["direccion"])]
    return {"status": "OK" if halladas else "ZERO_RESULTS", "results": [resultado(d) for d in halladas]}


RUTAS = {
    "/usuario/inicio/verifica_habilitacion.php": verifica,
    "/usuario/registro/login.php": login,
    "/usuario/registro/forgot.php": recupera,
    "/maps/api/geocode/json": geocodifica,
}


class Manejador(BaseHTTPRequestHandler):
    def do_GET(self):
        self.responder(b"")

    def do_POST(self):
        self.responder(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def responder(self, cuerpo):
        url = urlsplit(self.path)
        ruta = RUTAS.get(url.path)
        if ruta is None:
            self.send_error(404)
            return
        datos = {k: v[0] for k, v in parse_qs(url.query).items()}
        if cuerpo.strip():
            datos.update(json.loads(cuerpo))
        clave_mala = url.path.startswith("/usuario/") and datos.get("Clave") != DATOS["clave"]
        respuesta = json.dumps({"error": "Clave de la app incorrecta"} if clave_mala else ruta(datos)).encode("ascii")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(respuesta)))
        self.end_headers()
        self.wfile.write(respuesta)


if __name__ == "__main__":
    print(f"Servidor de prueba en http://localhost:{PUERTO} con {ARCHIVO}", flush=True)
    ThreadingHTTPServer(("localhost", PUERTO), Manejador).serve_forever()
