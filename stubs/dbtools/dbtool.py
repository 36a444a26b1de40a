#!/usr/bin/env python3
"""Plain stand-in for the database's command-line tools gs_om, cm, gs_check and zsql.

Not the real tools: each answers from data files that a tester edits, in the folder named by
$DBTOOLS_DATA (default: data/ beside this script). The tool is chosen by the name it is called by.
  gs_om -t status, cm ctl query   print cluster_status.txt ({hostname} becomes this host's name)
  gs_check -e SCENE [-i ITEMS]    print gs_check/SCENE.txt, JSON lines limited to ITEMS if given
  zsql / as sysdba -c SQL         print zsql/TABLE.txt (TABLE: first name after FROM) as a result
                                  table; a count(*) counts its rows. The file holds the rows the
                                  statement selects: WHERE is not evaluated, except time bounds
                                  written as COLUMN > / < to_date('yyyymmdd hh24:mi:ss', ...).
                                  `wsr ... 'FILE'` writes an HTML report to FILE.
A data file whose first line starts with GS- is an error: it is printed and the tool exits 1.
"""
import os
import re
import socket
import sys
from datetime import datetime

DATA = os.environ.get("DBTOOLS_DATA", os.path.join(os.path.dirname(os.path.realpath(__file__)), "data"))


def read(name):
    path = os.path.join(DATA, name)
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        lines = f.read().replace("{hostname}", socket.gethostname()).splitlines()
    if lines and lines[0].startswith("GS-"):
        print("\n".join(lines))
        sys.exit(1)
    return lines


def cluster_status():
    print("\n".join(read("cluster_status.txt") or []))


def gs_check(args):
    scene = args[args.index("-e") + 1]
    items = args[args.index("-i") + 1].split(",") if "-i" in args else None
    for line in read(os.path.join("gs_check", scene + ".txt")) or []:
        m = re.search(r'"item"\s*:\s*"([^"]+)"', line)
        if items is None or m is None or m.group(1) in items:
            print(line)


def print_table(header, rows):
    widths = [max([len(h)] + [len(r[i]) for r in rows]) for i, h in enumerate(header)]
    fmt = lambda cells: " ".join(c.ljust(w) for c, w in zip(cells, widths)).rstrip()
    print(fmt(header))
    print(" ".join("-" * w for w in widths))
    for r in rows:
        print(fmt(r))
    print("")
    print("%d rows fetched." % len(rows))


def wsr(sql):
    args = re.findall(r"'([^']*)'|(\S+)", sql[3:])
    values = [a or b for a, b in args]
    out_file = values[-1]
    os.makedirs(os.path.dirname(out_file) or ".", exist_ok=True)
    with open(out_file, "w", encoding="utf-8") as f:
        f.write("<html><body><h1>WSR report</h1><p>host: %s</p><p>from %s to %s</p></body></html>\n"
                % (socket.gethostname(), values[0], values[1]))
    print("wsr report generated: " + out_file)


def zsql(args):
    sql = args[args.index("-c") + 1].strip()
    print("connected.\n\nSQL>")
    if sql.lower().startswith("wsr"):
        return wsr(sql)
    m = re.search(r"\bfrom\s+([\w.]+)", sql, re.I)
    if m is None:
        return print_table(["1"], [["1"]])
    table = m.group(1).lower()
    lines = read(os.path.join("zsql", table + ".txt"))
    if lines is None:
        print("GS-00843, The table or view %s does not exist." % table.upper())
        sys.exit(1)
    lines = [l for l in lines if l.strip()]
    header = [h.strip() for h in lines[0].split("|")]
    rows = [[c.strip() for c in l.split("|")] for l in lines[1:]]
    for col, op, value in re.findall(r"(\w+)\s*([<>])\s*to_date\('([^']+)'", sql, re.I):
        if col.upper() in header:
            i, bound = header.index(col.upper()), datetime.strptime(value, "%Y%m%d %H:%M:%S")
            rows = [r for r in rows if (datetime.strptime(r[i], "%Y%m%d %H:%M:%S") > bound) == (op == ">")]
    if re.search(r"count\(\*\)", sql, re.I):
        return print_table(["COUNT(*)"], [[str(len(rows))]])
    print_table(header, rows)


if __name__ == "__main__":
    tool, args = os.path.basename(sys.argv[0]), sys.argv[1:]
    {"gs_om": lambda a: cluster_status(), "cm": lambda a: cluster_status(),
     "gs_check": gs_check, "zsql": zsql}[tool](args)
