#!/usr/bin/env python3
"""Small working replacement for Elasticsearch 7.17 (not Elasticsearch itself).

Speaks the part of the REST API that the server's RestHighLevelClient uses:
  GET /                           version body with the X-Elastic-Product header the client checks
  PUT|POST /{index}/_doc/{id}     stores a document (POST /{index}/_doc gives it an id)
  GET|POST /{index}/_search       applies bool (must/filter/should/must_not), term, terms, range,
                                  match_all, sort, from and size to the stored documents
Usage: es_stub.py [PORT] [DOCS.json]; DOCS.json maps an index name to a list of documents.
An index that holds no documents answers no hits. Documents live in memory only.
"""
import json
import sys
import uuid
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

INDICES = {}


def to_number(value):
    if isinstance(value, (int, float)):
        return value
    for fmt in ("%Y-%m-%d %H:%M:%S", "%Y-%m-%dT%H:%M:%S", "%Y-%m-%dT%H:%M:%S.%fZ", "%Y-%m-%d"):
        try:
            return datetime.strptime(str(value), fmt).timestamp() * 1000
        except ValueError:
            pass
    try:
        return float(value)
    except (TypeError, ValueError):
        return value



def matches(doc, query):
    if not query or "match_all" in query:
        return True
    kind, body = next(iter(query.items()))
    if kind == "bool":
        must = body.get("must", []) + body.get("filter", [])
        should, must_not = body.get("should", []), body.get("must_not", [])
        if not all(matches(doc, q) for q in must) or any(matches(doc, q) for q in must_not):
            return False
        required = int(body.get("minimum_should_match", 0 if must else 1))
        return not should or sum(matches(doc, q) for q in should) >= min(required, len(should))
    field, spec = next(iter(body.items()))
    value = doc.get(field)
    if kind == "term":
        return str(value) == str(spec.get("value") if isinstance(spec, dict) else spec)
    if kind == "terms":
        return str(value) in [str(v) for v in spec]
    if kind == "range":
        if value is None:
            return False
        value = to_number(value)
        checks = [("from", spec.get("include_lower", True), 1), ("to", spec.get("include_upper", True), -1),
                  ("gt", False, 1), ("gte", True, 1), ("lt", False, -1), ("lte", True, -1)]
        for key, inclusive, sign in checks:
            bound = spec.get(key)
            if bound is None:
                continue
            bound = to_number(bound)
            if (value - bound) * sign < 0 or (not inclusive and value == bound):
                return False
        return True
    raise ValueError("query not supported by the stand-in: " + kind)


def search(index, request):
    docs = [d for name in index.split(",") for d in INDICES.get(name, [])]
    hits = [d for d in docs if matches(d["_source"], request.get("query"))]
    sorts = request.get("sort", [])
    for sort in reversed(sorts):
        field, order = (sort, "asc") if isinstance(sort, str) else next(iter(sort.items()))
        order = order.get("order", "asc") if isinstance(order, dict) else order
        hits.sort(key=lambda d: str(d["_source"].get(field, "")), reverse=order == "desc")
    start = request.get("from", 0)
    page = hits[start:start + request.get("size", 10)]
    out = []
    for d in page:
        hit = {"_index": d["_index"], "_type": "_doc", "_id": d["_id"], "_score": 1.0, "_source": d["_source"]}
        if sorts:
            hit["sort"] = [d["_source"].get(s if isinstance(s, str) else next(iter(s))) for s in sorts]
        out.append(hit)
    return {"took": 1, "timed_out": False, "_shards": {"total": 1, "successful": 1, "skipped": 0, "failed": 0},
            "hits": {"total": {"value": len(hits), "relation": "eq"}, "max_score": 1.0, "hits": out}}


def store(index, doc_id, source):
    docs = INDICES.setdefault(index, [])
    docs[:] = [d for d in docs if d["_id"] != doc_id]
    docs.append({"_index": index, "_id": doc_id, "_source": source})
    return {"_index": index, "_type": "_doc", "_id": doc_id, "_version": 1, "result": "created",
            "_shards": {"total": 1, "successful": 1, "failed": 0}, "_seq_no": 0, "_primary_term": 1}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("X-Elastic-Product", "Elasticsearch")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}")
        parts = [p for p in self.path.split("?")[0].split("/") if p]
        try:
            if not parts:
                self.reply(200, {"name": "es-stub", "cluster_name": "stub", "cluster_uuid": "stub", "version": {
                    "number": "7.17.15", "build_flavor": "default", "build_type": "tar", "build_hash": "stub",
                    "build_date": "2023-11-10T22:03:46.987399016Z", "build_snapshot": False,
                    "lucene_version": "8.11.1",
                    "minimum_wire_compatibility_version": "6.8.0",
                    "minimum_index_compatibility_version": "6.0.0"}, "tagline": "You Know, for Search"})
            elif len(parts) == 2 and parts[1] == "_search":
                self.reply(200, search(parts[0], body))
            elif len(parts) >= 2 and parts[1] == "_doc" and self.command in ("PUT", "POST"):
                self.reply(201, store(parts[0], parts[2] if len(parts) > 2 else uuid.uuid4().hex, body))
            else:
                self.reply(404, {"error": "not supported by the stand-in: " + self.path, "status": 404})
        except ValueError as e:
            self.reply(400, {"error": {"type": "parsing_exception", "reason": str(e)}, "status": 400})

    do_GET = do_POST = do_PUT = handle_any


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 9200
    if len(sys.argv) > 2:
        with open(sys.argv[2], encoding="utf-8") as f:
            for name, docs in json.load(f).items():
                for i, source in enumerate(docs):
                    store(name, str(i + 1), source)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
