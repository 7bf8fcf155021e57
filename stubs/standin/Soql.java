// Stand-in for Salesforce used for local runs and tests (not part of the program): parses and runs the
// SOQL subset the program emits (docs: shared/docs/salesforce.md §4) over the records of the data set.
package standin;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a subset of SOQL and evaluates it over the in-memory records of SalesforceStandIn. A
 * tokenizer feeds a recursive-descent parser, which builds a Query whose filter is a composed
 * predicate. The rows method applies that filter, then the sort and the limit, and project shapes
 * each row like a REST query record. Unlike Salesforce, it returns every matching record without
 * applying sharing rules; only USING SCOPE mine narrows the rows by owner.
 */
final class Soql {

    /** An error answered as Salesforce answers it: HTTP status, errorCode and message. */
    static final class Err extends RuntimeException {
        final int status; final String code;
        Err(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    /** A parsed query: the object, the select list, the filter, the order and the limit. */
    static final class Query {
        SalesforceStandIn db;
        SalesforceStandIn.Obj obj;
        final List<Sel> sel = new ArrayList<>();
        Predicate<JSONObject> where = r -> true;
        final List<Ord> order = new ArrayList<>();
        int limit = -1;
        String scope = "everything";
        boolean idFilter;
    }
    record Sel(List<JSONObject> path, boolean toLabel) {}
    record Ord(List<JSONObject> path, boolean desc, boolean nullsFirst) {}
    private record Tok(char kind, String text) {}           // w word, s string, n number/date, p punctuation
    private record Lit(char kind, Object v, Instant lo, Instant hi) {}  // S N B D, 0 = null

    private static final DateTimeFormatter SF_DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private final SalesforceStandIn db;
    private final String userId;
    private final List<Tok> toks = new ArrayList<>();
    private int pos;

    private Soql(SalesforceStandIn db, String userId, String text) { this.db = db; this.userId = userId; tokenize(text); }

    /** Parses a query; throws Err as Salesforce would for a malformed query, unknown object or field. */
    static Query parse(SalesforceStandIn db, String userId, String soql) {
        var p = new Soql(db, userId, soql);
        Query q = p.query();
        // Clauses after the optional LIMIT, such as OFFSET, GROUP BY or FOR UPDATE, end here as an
        // unexpected-token error, although Salesforce accepts them.
        if (p.pos < p.toks.size()) throw p.unexpected();
        return q;
    }

    /** Runs a query and returns the projected rows (with attributes and nested parent objects). */
    static List<JSONObject> run(SalesforceStandIn db, String userId, String soql, String ver) {
        Query q = parse(db, userId, soql);
        var out = new ArrayList<JSONObject>();
        for (JSONObject r : rows(q)) out.add(project(db, q, r, ver));
        return out;
    }

    static List<JSONObject> rows(Query q) {
        var rows = new ArrayList<JSONObject>();
        for (JSONObject r : q.obj.rows()) if (q.where.test(r)) rows.add(r);
        if (!q.order.isEmpty()) rows.sort((a, b) -> {
            for (Ord o : q.order) {
                int c = compareValues(type(o.path), value(q, a, o.path), value(q, b, o.path), o.nullsFirst);
                if (c != 0) return o.desc ? -c : c;
            }
            return 0;
        });
        return q.limit >= 0 && rows.size() > q.limit ? new ArrayList<>(rows.subList(0, q.limit)) : rows;
    }

    // ── tokens ────────────────────────────────────────────────────────────────────────────────
    private void tokenize(String s) {
        int n = s.length();
        for (int i = 0; i < n; ) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '\'') {
                var sb = new StringBuilder();
                for (i++; ; ) {
                    if (i >= n) throw malformed("unterminated string literal");
                    char d = s.charAt(i++);
                    if (d == '\'') break;
                    if (d != '\\') { sb.append(d); continue; }
                    if (i >= n) throw malformed("unterminated string literal");
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n' -> sb.append('\n');
                        case 't' -> sb.append('\t');
                        case 'r' -> sb.append('\r');
                        case 'b' -> sb.append('\b');
                        case 'f' -> sb.append('\f');
                        case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, Math.min(n, i + 4)), 16)); i += 4; }
                        case '%', '_' -> sb.append('\\').append(e);      // kept escaped for LIKE
                        case '\'', '"', '\\' -> sb.append(e);
                        default -> throw malformed("Invalid string literal: escape sequence \\" + e);
                    }
                }
                toks.add(new Tok('s', sb.toString()));
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_.:".indexOf(s.charAt(j)) >= 0)) j++;
                toks.add(new Tok('w', s.substring(i, j))); i = j;
            } else if (Character.isDigit(c) || ((c == '-' || c == '+') && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || ":.+-".indexOf(s.charAt(j)) >= 0)) j++;
                toks.add(new Tok('n', s.substring(i, j))); i = j;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")) { toks.add(new Tok('p', two)); i += 2; }
                else if ("(),=<>".indexOf(c) >= 0) { toks.add(new Tok('p', String.valueOf(c))); i++; }
                else throw malformed("unexpected token: '" + c + "'");
            }
        }
    }

    private Tok peek() { return pos < toks.size() ? toks.get(pos) : new Tok('e', "<EOF>"); }
    private boolean is(String kw) { Tok t = peek(); return t.kind != 's' && t.text.equalsIgnoreCase(kw); }
    private boolean eat(String kw) { if (!is(kw)) return false; pos++; return true; }
    private void expect(String kw) { if (!eat(kw)) throw unexpected(); }
    private String word() { Tok t = peek(); if (t.kind != 'w') throw unexpected(); pos++; return t.text; }
    private Err unexpected() { return malformed("unexpected token: '" + peek().text + "'"); }
    private static Err malformed(String m) { return new Err(400, "MALFORMED_QUERY", m); }

    // ── grammar ───────────────────────────────────────────────────────────────────────────────
    private Query query() {
        expect("SELECT");
        var items = new ArrayList<String[]>();
        do {
            // Only plain field paths and TOLABEL are accepted in the select list. Aggregate
            // functions, FIELDS(), TYPEOF and child-relationship subqueries, which Salesforce
            // supports, end in a malformed-query error.
            if (is("TOLABEL")) { pos++; expect("("); items.add(new String[]{word(), "l"}); expect(")"); }
            else items.add(new String[]{word(), ""});
        } while (eat(","));
        expect("FROM");
        var q = new Query();
        q.db = db;
        q.obj = db.obj(word());
        for (String[] it : items) q.sel.add(new Sel(path(q.obj, it[0]), !it[1].isEmpty()));
        // Any scope word is accepted, and only mine changes the result. In Salesforce, other
        // scopes such as team or delegated also restrict which records come back.
        if (eat("USING")) { expect("SCOPE"); q.scope = word().toLowerCase(); }
        if (eat("WHERE")) q.where = or(q);
        if ("mine".equals(q.scope)) {
            var owner = path(q.obj, "OwnerId");
            q.where = q.where.and(r -> userId.equals(r.optString(owner.getFirst().getString("name"), null)));
        }
        if (eat("ORDER")) {
            expect("BY");
            do {
                var p = path(q.obj, word());
                boolean desc = eat("DESC"); if (!desc) eat("ASC");
                boolean nullsFirst = !desc;
                if (eat("NULLS")) { nullsFirst = is("FIRST"); if (!eat("FIRST")) expect("LAST"); }
                q.order.add(new Ord(p, desc, nullsFirst));
            } while (eat(","));
        }
        if (eat("LIMIT")) {
            Tok t = peek();
            if (t.kind != 'n' || !t.text.matches("\\d+")) throw unexpected();
            pos++; q.limit = Integer.parseInt(t.text);
        }
        if ("ContentDocumentLink".equals(q.obj.name()) && !q.idFilter)
            throw new Err(400, "MALFORMED_QUERY", "Implementation restriction: ContentDocumentLink requires a filter by a single Id on "
                    + "ContentDocumentId or LinkedEntityId using the equals operator or multiple Id's using the IN operator.");
        return q;
    }

    private Predicate<JSONObject> or(Query q) {
        Predicate<JSONObject> p = and(q);
        while (eat("OR")) p = p.or(and(q));
        return p;
    }

    private Predicate<JSONObject> and(Query q) {
        Predicate<JSONObject> p = not(q);
        while (eat("AND")) p = p.and(not(q));
        return p;
    }

    private Predicate<JSONObject> not(Query q) {
        return eat("NOT") ? not(q).negate() : atom(q);
    }

    private Predicate<JSONObject> atom(Query q) {
        if (eat("(")) { var p = or(q); expect(")"); return p; }
        String name = word();
        var path = path(q.obj, name);
        String type = type(path);
        boolean negate = false;
        if (eat("NOT")) {
            if (is("LIKE")) throw unexpected();             // real SOQL wants NOT x LIKE '..'
            if (!is("IN")) throw unexpected();
            negate = true;
        }
        Predicate<JSONObject> p;
        if (eat("LIKE")) {
            Tok t = peek();
            if (t.kind != 's') throw unexpected();
            pos++;
            checkKind(path, new Lit('S', t.text, null, null));
            var re = Pattern.compile(likeRegex(t.text), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
            p = r -> { Object v = value(q, r, path); return v != null && re.matcher(v.toString()).matches(); };
        } else if (eat("IN")) {
            expect("(");
            if (is("SELECT")) {
                Query inner = query();
                var ids = new HashSet<String>();
                for (JSONObject r : rows(inner)) {
                    Object v = value(inner, r, inner.sel.getFirst().path());
                    if (v != null) ids.add(SalesforceStandIn.id15(v.toString()));
                }
                p = r -> { Object v = value(q, r, path); return v != null && ids.contains(SalesforceStandIn.id15(v.toString())); };
            } else {
                var lits = new ArrayList<Lit>();
                do lits.add(literal(path)); while (eat(","));
                p = r -> { Object v = value(q, r, path); return lits.stream().anyMatch(l -> test("=", type, v, l)); };
            }
            expect(")");
            markIdFilter(q, path);
        } else if (is("INCLUDES") || is("EXCLUDES")) {
            boolean includes = eat("INCLUDES"); if (!includes) pos++;
            expect("(");
            var sets = new ArrayList<List<String>>();
            do {
                Tok t = peek();
                if (t.kind != 's') throw unexpected();
                pos++;
                sets.add(Arrays.stream(t.text.split(";")).map(s -> s.trim().toLowerCase()).toList());
            } while (eat(","));
            expect(")");
            Predicate<JSONObject> inc = r -> {
                Object v = value(q, r, path);
                if (v == null) return false;
                var have = Arrays.stream(v.toString().split(";")).map(s -> s.trim().toLowerCase()).toList();
                return sets.stream().anyMatch(have::containsAll);
            };
            p = includes ? inc : inc.negate();
        } else {
            Tok t = peek();
            if (t.kind != 'p' || t.text.equals("(") || t.text.equals(")") || t.text.equals(",")) throw unexpected();
            pos++;
            String op = t.text.equals("<>") ? "!=" : t.text;
            Lit l = literal(path);
            if (op.equals("=")) markIdFilter(q, path);
            p = r -> test(op, type, value(q, r, path), l);
        }
        return negate ? p.negate() : p;
    }

    private void markIdFilter(Query q, List<JSONObject> path) {
        String f = path.getLast().getString("name");
        if (path.size() == 1 && (f.equals("LinkedEntityId") || f.equals("ContentDocumentId"))) q.idFilter = true;
    }

    private Lit literal(List<JSONObject> path) {
        Tok t = peek();
        pos++;
        Lit l;
        if (t.kind == 's') l = new Lit('S', t.text, null, null);
        else if (t.kind == 'n') l = numberOrDate(t.text);
        else if (t.kind == 'w' && t.text.equalsIgnoreCase("null")) l = new Lit('0', null, null, null);
        else if (t.kind == 'w' && (t.text.equalsIgnoreCase("true") || t.text.equalsIgnoreCase("false")))
            l = new Lit('B', Boolean.parseBoolean(t.text.toLowerCase()), null, null);
        else if (t.kind == 'w') l = dateLiteral(t.text);
        else { pos--; throw unexpected(); }
        checkKind(path, l);
        String ft = type(path);
        if (l.kind == 'S' && (ft.equals("id") || ft.equals("reference")) && !l.v.toString().matches("[A-Za-z0-9]{15}([A-Za-z0-9]{3})?"))
            throw new Err(400, "INVALID_QUERY_FILTER_OPERATOR", "invalid ID field: " + l.v);
        return l;
    }

    private static char kindOf(String type) {
        return switch (type) {
            case "int", "double", "currency", "percent", "long" -> 'N';
            case "boolean" -> 'B';
            case "date", "datetime" -> 'D';
            default -> 'S';
        };
    }

    private static void checkKind(List<JSONObject> path, Lit l) {
        String type = type(path);
        char k = kindOf(type);
        if (l.kind == '0' || l.kind == k) return;
        throw new Err(400, "INVALID_FIELD", "value of filter criterion for field '" + path.getLast().getString("name")
                + "' must be of type " + type + " and should " + (k == 'S' ? "" : "not ") + "be enclosed in quotes");
    }

    private Lit numberOrDate(String s) {
        try {
            if (s.matches("-?\\d+(\\.\\d+)?")) return new Lit('N', Double.parseDouble(s), null, null);
            if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
                var d = LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
                return new Lit('D', s, d, d.plus(1, ChronoUnit.DAYS));
            }
            if (s.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?(Z|[+-]\\d{2}:?\\d{2})")) {
                Instant t = instant(s);
                return new Lit('D', s, t, t.plusNanos(1));
            }
        } catch (DateTimeException e) { /* falls through to the error below */ }
        pos--;
        throw unexpected();
    }

    /** Date literals (TODAY, LAST_N_DAYS:n, …) as a half-open range of instants, in UTC. */
    private Lit dateLiteral(String w) {
        // Date literals are evaluated in UTC here, whereas Salesforce evaluates them in the
        // context user's time zone, so results near midnight can differ.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        String u = w.toUpperCase();
        int n = u.contains(":") ? Integer.parseInt(u.substring(u.indexOf(':') + 1)) : 0;
        LocalDate week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)), month = today.withDayOfMonth(1),
                year = today.withDayOfYear(1);
        LocalDate[] r = switch (u.contains(":") ? u.substring(0, u.indexOf(':') + 1) : u) {
            case "TODAY" -> new LocalDate[]{today, today.plusDays(1)};
            case "YESTERDAY" -> new LocalDate[]{today.minusDays(1), today};
            case "TOMORROW" -> new LocalDate[]{today.plusDays(1), today.plusDays(2)};
            case "LAST_WEEK" -> new LocalDate[]{week.minusWeeks(1), week};
            case "THIS_WEEK" -> new LocalDate[]{week, week.plusWeeks(1)};
            case "NEXT_WEEK" -> new LocalDate[]{week.plusWeeks(1), week.plusWeeks(2)};
            case "LAST_MONTH" -> new LocalDate[]{month.minusMonths(1), month};
            case "THIS_MONTH" -> new LocalDate[]{month, month.plusMonths(1)};
            case "NEXT_MONTH" -> new LocalDate[]{month.plusMonths(1), month.plusMonths(2)};
            case "LAST_YEAR" -> new LocalDate[]{year.minusYears(1), year};
            case "THIS_YEAR" -> new LocalDate[]{year, year.plusYears(1)};
            case "LAST_N_DAYS:" -> new LocalDate[]{today.minusDays(n), today.plusDays(1)};
            case "NEXT_N_DAYS:" -> new LocalDate[]{today.plusDays(1), today.plusDays(n + 1)};
            // Other date literals that Salesforce accepts, such as THIS_QUARTER, LAST_90_DAYS or
            // N_DAYS_AGO:n, are rejected here as malformed.
            default -> null;
        };
        if (r == null) { pos--; throw unexpected(); }
        return new Lit('D', w, r[0].atStartOfDay(ZoneOffset.UTC).toInstant(), r[1].atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    private static String likeRegex(String pat) {
        var sb = new StringBuilder();
        for (int i = 0; i < pat.length(); i++) {
            char c = pat.charAt(i);
            if (c == '\\' && i + 1 < pat.length()) sb.append(Pattern.quote(String.valueOf(pat.charAt(++i))));
            else if (c == '%') sb.append(".*");
            else if (c == '_') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    // ── paths and values ──────────────────────────────────────────────────────────────────────
    /** Resolves "Field" or "Rel.Field" (case-insensitive) to the list of schema fields along the path. */
    private List<JSONObject> path(SalesforceStandIn.Obj o, String dotted) {
        var out = new ArrayList<JSONObject>();
        var here = List.of(o);
        String[] parts = dotted.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            String part = parts[i];
            JSONObject f = null;
            for (var ob : here) {
                f = last ? ob.fields().get(part.toLowerCase()) : ob.fields().values().stream()
                        .filter(x -> part.equalsIgnoreCase(x.optString("relationshipName"))).findFirst().orElse(null);
                if (f != null) break;
            }
            if (f == null && !last) throw new Err(400, "INVALID_FIELD", "Didn't understand relationship '" + parts[i]
                    + "' in field path. If you are attempting to use a custom relationship, be sure to append the '__r' after the custom "
                    + "relationship name. Please reference your WSDL or the describe call for the appropriate names.");
            if (f == null) throw new Err(400, "INVALID_FIELD", "No such column '" + parts[i] + "' on entity '" + here.getFirst().name()
                    + "'. If you are attempting to use a custom field, be sure to append the '__c' after the custom field name. "
                    + "Please reference your WSDL or the describe call for the appropriate names.");
            out.add(f);
            if (!last) here = f.getJSONArray("referenceTo").toList().stream().map(x -> db.obj(x.toString())).toList();
        }
        return out;
    }

    private static String type(List<JSONObject> path) { return path.getLast().getString("type"); }

    private static Object value(Query q, JSONObject rec, List<JSONObject> path) { return valueOf(q.db, rec, path); }

    static Object valueOf(SalesforceStandIn db, JSONObject rec, List<JSONObject> path) {
        JSONObject r = rec;
        for (int i = 0; i < path.size() - 1 && r != null; i++) r = db.parent(r, path.get(i));
        if (r == null) return null;
        Object v = r.opt(path.getLast().getString("name"));
        return v == JSONObject.NULL ? null : v;
    }

    static Instant instant(String s) {
        if (s.length() == 10) return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
        try { return OffsetDateTime.parse(s).toInstant(); }
        catch (DateTimeException e) { return OffsetDateTime.parse(s, SF_DT).toInstant(); }
    }

    private static boolean test(String op, String type, Object v, Lit l) {
        if (l.kind == '0' || v == null) {
            boolean bothNull = l.kind == '0' && v == null;
            return op.equals("=") ? bothNull : op.equals("!=") && !bothNull;
        }
        if (l.kind == 'D') {
            Instant t = instant(v.toString());
            return switch (op) {
                case "=" -> !t.isBefore(l.lo) && t.isBefore(l.hi);
                case "!=" -> t.isBefore(l.lo) || !t.isBefore(l.hi);
                case "<" -> t.isBefore(l.lo);
                case "<=" -> t.isBefore(l.hi);
                case ">" -> !t.isBefore(l.hi);
                default -> !t.isBefore(l.lo);
            };
        }
        int c = compareValues(type, v, l.v, true);
        return switch (op) {
            case "=" -> c == 0;
            case "!=" -> c != 0;
            case "<" -> c < 0;
            case "<=" -> c <= 0;
            case ">" -> c > 0;
            default -> c >= 0;
        };
    }

    private static int compareValues(String type, Object a, Object b, boolean nullsFirst) {
        if (a == null || b == null) return a == b ? 0 : (a == null) == nullsFirst ? -1 : 1;
        return switch (kindOf(type)) {
            case 'N' -> Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 'B' -> Boolean.compare((Boolean) a, (Boolean) b);
            case 'D' -> instant(a.toString()).compareTo(instant(b.toString()));
            default -> type.equals("id") || type.equals("reference")
                    ? SalesforceStandIn.id15(a.toString()).compareTo(SalesforceStandIn.id15(b.toString()))
                    : String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
        };
    }

    // ── output ────────────────────────────────────────────────────────────────────────────────
    /** A row as the REST API returns it: attributes, selected fields, parents as nested objects, blobs as URLs. */
    static JSONObject project(SalesforceStandIn db, Query q, JSONObject rec, String ver) {
        var out = new JSONObject().put("attributes", db.attributes(rec, ver));
        for (Sel s : q.sel) {
            JSONObject target = out, r = rec;
            for (int i = 0; i < s.path().size() - 1 && target != null; i++) {
                String rel = s.path().get(i).getString("relationshipName");
                JSONObject parent = db.parent(r, s.path().get(i));
                if (parent == null) { if (!target.has(rel)) target.put(rel, JSONObject.NULL); target = null; break; }
                JSONObject nested = target.optJSONObject(rel);
                if (nested == null) target.put(rel, nested = new JSONObject().put("attributes", db.attributes(parent, ver)));
                target = nested; r = parent;
            }
            if (target == null) continue;
            JSONObject f = s.path().getLast();
            String name = f.getString("name");
            Object v = r.opt(name);
            if (v == null) v = JSONObject.NULL;
            if (v != JSONObject.NULL && f.getString("type").equals("base64"))
                v = db.attributes(r, ver).getString("url") + "/" + name;
            if (v != JSONObject.NULL && s.toLabel()) {
                String val = v.toString();
                for (Object pv : f.getJSONArray("picklistValues"))
                    if (((JSONObject) pv).getString("value").equals(val)) v = ((JSONObject) pv).getString("label");
            }
            target.put(name, v);
        }
        return out;
    }

    /** The describe of a list view's query: columns from its select list, orderBy, scope. */
    static JSONObject listViewDescribe(Query q) {
        var cols = new JSONArray();
        for (Sel s : q.sel) {
            var f = s.path().getLast();
            cols.put(new JSONObject().put("fieldNameOrPath", String.join(".", s.path().stream().map(x ->
                    x == f ? x.getString("name") : x.getString("relationshipName")).toList()))
                    .put("label", f.getString("label")).put("type", f.getString("type")).put("sortable", true).put("hidden", false));
        }
        var ord = new JSONArray();
        for (Ord o : q.order) ord.put(new JSONObject().put("fieldNameOrPath", o.path().getLast().getString("name"))
                .put("sortDirection", o.desc() ? "descending" : "ascending").put("nullsPosition", o.nullsFirst() ? "first" : "last"));
        return new JSONObject().put("columns", cols).put("orderBy", ord).put("scope", q.scope).put("sobjectType", q.obj.name());
    }
}
