#!/usr/bin/env python3
"""Lists the tables and columns that the Java code (and the seeded CrmField rows and the
personality map) name but src/main/resources/schema.sql lacks.

Reads: new Table("T"[, "alias"]), new Row("T"), new Column("T|alias", "C"), new SortColumn("T", "C", ..),
getRows/getFirstRow/getRow/containsTable/getFirstValue("T", ...), new UpdateQueryImpl("T"),
new Join("A", "B", new String[]{..}, new String[]{..}, ..) and get/set/setUpdateColumn("C") on a
variable last assigned a row of a known table. Usage: scripts/check-schema.py  (exit 1 when
something is missing)."""
import os, re, sys

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
RES = os.path.join(ROOT, 'src', 'main', 'resources')

def schema():
    tables = {}
    sql = open(os.path.join(RES, 'schema.sql')).read()
    for m in re.finditer(r'CREATE TABLE\s+(?:IF NOT EXISTS\s+)?`?(\w+)`?\s*\((.*?)\n\)', sql, re.S):
        cols = set(re.findall(r'^\s*`?([A-Za-z_][A-Za-z0-9_]*)`?\s+[A-Za-z]', m.group(2), re.M))
        tables[m.group(1).lower()] = cols - {'PRIMARY', 'UNIQUE', 'KEY', 'CONSTRAINT', 'FOREIGN', 'INDEX'}
    return tables

def strip_comments(s):
    return re.sub(r'//[^\n]*|/\*.*?\*/|("(?:\\.|[^"\\])*")', lambda m: m.group(1) or ' ', s, flags=re.S)

def args(s, i):
    """Splits the argument list that starts after the '(' at s[i-1]."""
    depth, cur, out = 0, '', []
    while i < len(s):
        c = s[i]
        if c == '"':
            j = s.index('"', i + 1)
            while s[j - 1] == '\\': j = s.index('"', j + 1)
            cur += s[i:j + 1]; i = j + 1; continue
        if c in '([{': depth += 1
        if c in ')]}':
            if depth == 0: out.append(cur.strip()); return out
            depth -= 1
        if c == ',' and depth == 0: out.append(cur.strip()); cur = ''
        else: cur += c
        i += 1
    return out

def lit(a):
    m = re.fullmatch(r'"([A-Za-z_][A-Za-z0-9_]*)"', a or '')
    return m.group(1) if m else None

def main():
    have = schema()
    need = {}   # (table, column|None) -> first place
    def want(t, c, where):
        need.setdefault((t, c), where)
    texts = {}
    for d, _, fs in os.walk(SRC):
        for f in fs:
            if f.endswith('.java'):
                p = os.path.join(d, f)
                texts[os.path.relpath(p, SRC)] = strip_comments(open(p, encoding='latin-1').read())
    alias = {}
    for s in texts.values():
        for m in re.finditer(r'new\s+Table\s*\(', s):
            a = args(s, m.end())
            if len(a) == 2 and lit(a[0]) and lit(a[1]): alias[lit(a[1])] = lit(a[0])
        for m in re.finditer(r'new\s+Join\s*\(', s):
            a = args(s, m.end())
            if len(a) == 7:
                if lit(a[0]) and lit(a[4]): alias[lit(a[4])] = lit(a[0])
                if lit(a[1]) and lit(a[5]): alias[lit(a[5])] = lit(a[1])
    res = lambda t: alias.get(t, t)
    for rel, s in texts.items():
        line = lambda pos: '%s:%d' % (rel, s.count('\n', 0, pos) + 1)
        tvars = dict((m.group(1), m.group(2)) for m in re.finditer(r'(\w+)\s*=\s*new\s+Table\s*\(\s*"(\w+)"', s))
        for m in re.finditer(r'new\s+(?:Table|Row|UpdateQueryImpl)\s*\(\s*"(\w+)"', s):
            want(m.group(1), None, line(m.start()))
        for m in re.finditer(r'\.(?:getRows|getFirstRow|getRow|containsTable|getFirstValue|deleteRows)\s*\(\s*"(\w+)"', s):
            want(res(m.group(1)), None, line(m.start()))
        for m in re.finditer(r'new\s+(?:Column|SortColumn)\s*\(', s):
            a = args(s, m.end())
            if len(a) >= 2 and lit(a[0]) and lit(a[1]):
                want(res(lit(a[0])), lit(a[1]), line(m.start()))
        for m in re.finditer(r'\.getFirstValue\s*\(\s*"(\w+)"\s*,\s*"(\w+)"', s):
            want(res(m.group(1)), m.group(2), line(m.start()))
        for m in re.finditer(r'new\s+Join\s*\(', s):
            a = args(s, m.end())
            if len(a) not in (5, 7): continue
            def tn(x):
                mm = re.match(r'new\s+Table\s*\(\s*"(\w+)"', x)
                return res(lit(x)) if lit(x) else (mm.group(1) if mm else tvars.get(x))
            for t, arr in ((tn(a[0]), a[2]), (tn(a[1]), a[3])):
                mm = re.fullmatch(r'new\s+String\s*\[\s*\]\s*\{(.*)\}', arr, re.S)
                if t and mm:
                    for c in mm.group(1).split(','):
                        if lit(c.strip()): want(t, lit(c.strip()), line(m.start()))
        # row variables: the last assignment before a use decides the table
        ev = []
        for m in re.finditer(r'\b(\w+)\s*=(?!=)', s): ev.append((m.start(), 0, 'clear', m.group(1), None))
        for m in re.finditer(r'(\w+)\s*=\s*new\s+(?:Row|UpdateQueryImpl)\s*\(\s*"(\w+)"', s):
            ev.append((m.start(), 1, 'row', m.group(1), m.group(2)))
        for m in re.finditer(r'(\w+)\s*=\s*(?:\(\s*Row\s*\)\s*)?[\w.()]*?\.(?:getFirstRow|getRow|findRow)\s*\(\s*"(\w+)"', s):
            ev.append((m.start(), 1, 'row', m.group(1), res(m.group(2))))
        for m in re.finditer(r'(\w+)\s*=\s*[\w.()]*?\.getRows\s*\(\s*"(\w+)"', s):
            ev.append((m.start(), 1, 'iter', m.group(1), res(m.group(2))))
        for m in re.finditer(r'(\w+)\s*=\s*\(\s*Row\s*\)\s*(\w+)\.next\s*\(\s*\)', s):
            ev.append((m.start(), 1, 'next', m.group(1), m.group(2)))
        for m in re.finditer(r'\b(\w+)\.(?:get|set|setUpdateColumn)\s*\(\s*"([A-Z][A-Z0-9_]*)"\s*([,)])', s):
            if m.group(3) == ',' and s[m.start():m.end()].find('.get(') >= 0: continue
            ev.append((m.start(), 1, 'use', m.group(1), m.group(2)))
        ev.sort()
        rows, iters = {}, {}
        for pos, _, kind, v, x in ev:
            if kind == 'clear': rows.pop(v, None); iters.pop(v, None)
            elif kind == 'row': rows[v] = x
            elif kind == 'iter': iters[v] = x
            elif kind == 'next':
                if x in iters: rows[v] = iters[x]
            elif v in rows: want(rows[v], x, line(pos))
    # seeded CrmField rows and the personality map
    seed = os.path.join(RES, 'seed.sql')
    if os.path.exists(seed):
        sql = open(seed).read()
        m = re.search(r'INSERT INTO `CrmField` \(([^)]*)\) VALUES(.*?);\n', sql, re.S)
        if m:
            cols = [c.strip(' `') for c in m.group(1).split(',')]
            ti, ci = cols.index('TABLENAME'), cols.index('COLUMNNAME')
            for r in re.findall(r"^\s*\((.*)\)[,;]?\s*$", m.group(2), re.M):
                vals = re.findall(r"'((?:[^']|'')*)'|([^,\s]+)", r)
                vals = [a if a else b for a, b in vals]
                want(vals[ti], vals[ci], 'seed.sql CrmField')
    pers = os.path.join(RES, 'personalities.properties')
    if os.path.exists(pers):
        for l in open(pers):
            if '=' in l and not l.startswith('#'):
                for t in l.split('=', 1)[1].strip().split(','):
                    want(t.strip(), None, 'personalities.properties')
    missing = 0
    for (t, c), where in sorted(need.items(), key=lambda x: (x[0][0].lower(), x[0][1] or '')):
        cols = have.get(t.lower())
        if cols is None and c is None:
            print('missing table  %-28s (%s)' % (t, where)); missing += 1
        elif cols is not None and c is not None and c not in cols:
            print('missing column %-28s (%s)' % (t + '.' + c, where)); missing += 1
        elif cols is None and (t, None) not in need:
            print('missing table  %-28s (%s)' % (t, where)); missing += 1
    print('%d tables in schema.sql; %d names checked; %d missing' % (len(have), len(need), missing))
    return 1 if missing else 0

if __name__ == '__main__':
    sys.exit(main())
