// Stand-in for Salesforce used for local runs and tests (not part of the program): serves, on 127.0.0.1, the SOAP login,
// OAuth, REST describe/query/blob and emailSimple calls the program makes, computed from the data set in stubs/data/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SalesforceStandIn {

    /** One object of the data set: its schema, fields by lower-case name, rows, and rows by 15-character Id. */
    record Obj(String name, JSONObject schema, Map<String, JSONObject> fields, List<JSONObject> rows, Map<String, JSONObject> byId) {}

    private static final String SOAP_ENV = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"urn:partner.soap.sforce.com\" "
            + "xmlns:sf=\"urn:fault.partner.soap.sforce.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";
    private static final String INVALID_LOGIN = "Invalid username, password, security token; or user locked out.";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService pool;
    private final Path outbox;
    private final Path dataDir = Path.of(System.getProperty("standin.data", "stubs/data"));
    private final Map<String, Obj> objects = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private JSONObject dataset;
    private int pageSize;
    /**
     * Access tokens, refresh tokens and authorization codes stay valid until the process stops,
     * because nothing here expires or revokes them. Salesforce, by contrast, times out sessions
     * and lets authorization codes lapse after a short time.
     */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();       // access token → user Id
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();  // refresh token → user Id
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();      // authorization code → request
    /**
     * A query locator stays until its last page is read and never times out. Salesforce drops
     * locators left idle.
     */
    private final Map<String, List<JSONObject>> cursors = new ConcurrentHashMap<>();
    private final AtomicLong cursorSeq = new AtomicLong();

    private SalesforceStandIn(int port, Path outbox) throws IOException {
        this.outbox = outbox;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        load();
        pool = Executors.newFixedThreadPool(12, Thread.ofPlatform().daemon().name("standin-", 0).factory());
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port); e-mails sent through emailSimple go to outboxFile. */
    public static SalesforceStandIn start(int port, Path outboxFile) throws IOException { return new SalesforceStandIn(port, outboxFile); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** Args: port (default 8443), outbox file (default stubs/outbox.jsonl). Data set: -Dstandin.data=dir (default stubs/data). */
    public static void main(String[] args) throws Exception {
        var s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, Path.of(args.length > 1 ? args[1] : "stubs/outbox.jsonl"));
        System.out.println("Salesforce stand-in on " + s.url() + "  (users alice@acme.example / alicePass1 + ALICETOKEN; e-mails to "
                + s.outbox.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    // ── data set ──────────────────────────────────────────────────────────────────────────────
    private void load() throws IOException {
        dataset = new JSONObject(Files.readString(dataDir.resolve("dataset.json")).replace("{{PORT}}", String.valueOf(port())));
        pageSize = dataset.optInt("pageSize", 2000);
        JSONObject schema = dataset.getJSONObject("schema"), records = dataset.getJSONObject("records"),
                defaults = dataset.optJSONObject("defaults", new JSONObject());
        for (String name : schema.keySet()) {
            JSONObject s = schema.getJSONObject(name);
            var fields = new LinkedHashMap<String, JSONObject>();
            var std = new JSONArray().put(new JSONObject().put("name", "Id").put("type", "id").put("label", s.optString("label") + " ID"));
            for (Object f : s.getJSONArray("fields")) std.put(f);
            std.put(new JSONObject().put("name", "CreatedDate").put("type", "datetime"))
               .put(new JSONObject().put("name", "LastModifiedDate").put("type", "datetime"));
            for (Object o : std) {
                JSONObject f = (JSONObject) o;
                String fn = f.getString("name"), type = f.optString("type", "string");
                f.put("type", type).put("label", f.optString("label", label(fn, type)));
                f.put("referenceTo", f.optJSONArray("referenceTo", new JSONArray()));
                if (type.equals("reference") && !f.has("relationshipName"))
                    f.put("relationshipName", fn.endsWith("__c") ? fn.replace("__c", "__r") : fn.replaceAll("Id$", ""));
                f.put("relationshipName", f.opt("relationshipName") == null ? JSONObject.NULL : f.get("relationshipName"));
                f.put("extraTypeInfo", f.opt("extraTypeInfo") == null ? JSONObject.NULL : f.get("extraTypeInfo"));
                var pl = new JSONArray();
                for (Object v : f.optJSONArray("picklistValues", new JSONArray()))
                    pl.put(new JSONObject().put("value", v).put("label", v).put("active", true).put("defaultValue", false));
                f.put("picklistValues", pl);
                fields.putIfAbsent(fn.toLowerCase(), f);
            }
            var rows = new ArrayList<JSONObject>();
            var byId = new HashMap<String, JSONObject>();
            for (Object o : records.optJSONArray(name, new JSONArray())) {
                JSONObject r = (JSONObject) o;
                for (String k : defaults.keySet()) if (fields.containsKey(k.toLowerCase()) && !r.has(k)) r.put(k, defaults.get(k));
                r.put("attributes", new JSONObject().put("type", name));
                rows.add(r);
                byId.put(id15(r.getString("Id")), r);
            }
            objects.put(name, new Obj(name, s, fields, rows, byId));
        }
        for (Obj o : objects.values())              // sizes: "sizeOf": "Body" or "Rel.Body" names the blob a size field measures
            for (JSONObject f : o.fields().values())
                if (f.has("sizeOf")) for (JSONObject r : o.rows()) {
                    JSONObject holder = r;
                    String[] p = f.getString("sizeOf").split("\\.");
                    if (p.length == 2) holder = parent(r, o.fields().values().stream()
                            .filter(x -> p[0].equals(x.optString("relationshipName"))).findFirst().orElseThrow());
                    String file = holder == null ? null : holder.optString(p[p.length - 1], null);
                    if (file != null) r.put(f.getString("name"), Files.size(dataDir.resolve(file)));
                }
    }

    private static String label(String name, String type) {
        String n = name.replaceAll("__c$", "");
        if (type.equals("reference")) n = n.replaceAll("Id$", "");
        return n.replace('_', ' ').replaceAll("(?<=[a-z])(?=[A-Z])", " ");
    }

    static String id15(String id) { return id.length() > 15 ? id.substring(0, 15) : id; }

    /** The object by (case-insensitive) name, or 400 INVALID_TYPE as SOQL answers. */
    Obj obj(String name) {
        Obj o = objects.get(name);
        if (o == null) throw new Soql.Err(400, "INVALID_TYPE", "sObject type '" + name + "' is not supported. If you are attempting to "
                + "use a custom object, be sure to append the '__c' after the entity name. Please reference your WSDL or the describe "
                + "call for the appropriate names.");
        return o;
    }

    /** The record a reference field points at; polymorphic references are resolved by the key prefix of the Id. */
    JSONObject parent(JSONObject rec, JSONObject refField) {
        String id = rec.optString(refField.getString("name"), null);
        if (id == null) return null;
        for (Object t : refField.getJSONArray("referenceTo")) {
            Obj o = objects.get(t.toString());
            if (o != null && id.startsWith(o.schema().getString("keyPrefix")) && o.byId().containsKey(id15(id))) return o.byId().get(id15(id));
        }
        return null;
    }

    JSONObject attributes(JSONObject rec, String ver) {
        String type = rec.getJSONObject("attributes").getString("type");
        return new JSONObject().put("type", type).put("url", "/services/data/" + ver + "/sobjects/" + type + "/" + rec.getString("Id"));
    }

    private JSONObject user(String id) { return id == null ? null : objects.get("User").byId().get(id15(id)); }

    private JSONObject org() { return objects.get("Organization").rows().getFirst(); }

    private JSONObject app(String clientId) {
        for (Object a : dataset.getJSONArray("connectedApps"))
            if (((JSONObject) a).getString("clientId").equals(clientId)) return (JSONObject) a;
        return null;
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────────────────────
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            try {
                String path = ex.getRequestURI().getPath();
                Matcher m;
                if ((m = Pattern.compile("/services/Soap/u/([\\d.]+)/?.*").matcher(path)).matches()) soapLogin(ex, m.group(1));
                else if (path.equals("/services/oauth2/authorize")) authorize(ex);
                else if (path.equals("/services/oauth2/token")) token(ex);
                else if (path.equals("/services/oauth2/userinfo") || path.startsWith("/id/")) identity(ex, path);
                else if (path.equals("/servlet/rtaImage")) rtaServlet(ex);
                else if ((m = Pattern.compile("/services/data/(v\\d+\\.\\d)/(.+)").matcher(path)).matches()) rest(ex, m.group(1), m.group(2));
                else error(ex, 404, "NOT_FOUND", "The requested resource does not exist");
            } catch (Soql.Err e) {
                error(ex, e.status, e.code, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                error(ex, 500, "UNKNOWN_EXCEPTION", e.toString());
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json;charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        json(ex, status, new JSONArray().put(new JSONObject().put("message", message).put("errorCode", code)));
    }

    private static Map<String, String> form(String raw) {
        var out = new HashMap<String, String>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) out.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String newToken(Map<String, String> store, String userId) {
        var b = new byte[30];
        RANDOM.nextBytes(b);
        String t = org().getString("Id").substring(0, 15) + "!" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        store.put(t, userId);
        return t;
    }

    /** The user of the request's bearer token, or null after answering 401 INVALID_SESSION_ID. */
    private String auth(HttpExchange ex) throws IOException {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String user = h == null ? null : sessions.get(h.replaceFirst("^(?i)(Bearer|OAuth)\\s+", "").trim());
        if (user == null) error(ex, 401, "INVALID_SESSION_ID", "Session expired or invalid");
        return user;
    }

    // ── SOAP login ────────────────────────────────────────────────────────────────────────────
    private static String xmlText(String xml, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + tag + ">", Pattern.DOTALL).matcher(xml);
        return !m.find() ? null : m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void soapLogin(HttpExchange ex, String ver) throws IOException {
        String xml = body(ex), username = xmlText(xml, "username"), password = xmlText(xml, "password");
        JSONObject u = null;
        for (JSONObject r : objects.get("User").rows()) if (r.getString("Username").equalsIgnoreCase(String.valueOf(username))) u = r;
        // The password and security token are always compared joined together. Salesforce also
        // accepts the password alone from trusted IP ranges.
        if (u == null || !u.optBoolean("IsActive") || !(u.getString("Password") + u.optString("SecurityToken")).equals(password)) {
            send(ex, 500, "text/xml;charset=UTF-8", (SOAP_ENV + "<soapenv:Fault><faultcode>sf:INVALID_LOGIN</faultcode><faultstring>"
                    + "INVALID_LOGIN: " + INVALID_LOGIN + "</faultstring><detail><sf:LoginFault xsi:type=\"sf:LoginFault\"><sf:exceptionCode>"
                    + "INVALID_LOGIN</sf:exceptionCode><sf:exceptionMessage>" + INVALID_LOGIN + "</sf:exceptionMessage></sf:LoginFault>"
                    + "</detail></soapenv:Fault></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String orgId = org().getString("Id"), userId = u.getString("Id");
        // passwordExpired and sandbox are always false here. Salesforce reports the real state of
        // the user and the org.
        String r = SOAP_ENV + "<loginResponse><result><metadataServerUrl>" + url() + "/services/Soap/m/" + ver + "/" + orgId
                + "</metadataServerUrl><passwordExpired>false</passwordExpired><sandbox>false</sandbox><serverUrl>" + url()
                + "/services/Soap/u/" + ver + "/" + orgId + "</serverUrl><sessionId>" + esc(newToken(sessions, userId))
                + "</sessionId><userId>" + userId + "</userId><userInfo><organizationId>" + orgId + "</organizationId><organizationName>"
                + esc(org().getString("Name")) + "</organizationName><userEmail>" + esc(u.getString("Email")) + "</userEmail><userFullName>"
                + esc(u.getString("Name")) + "</userFullName><userId>" + userId + "</userId><userName>" + esc(u.getString("Username"))
                + "</userName></userInfo></result></loginResponse></soapenv:Body></soapenv:Envelope>";
        send(ex, 200, "text/xml;charset=UTF-8", r.getBytes(StandardCharsets.UTF_8));
    }

    // ── OAuth ─────────────────────────────────────────────────────────────────────────────────
    /** Approves at once, as a browser already logged in would: the user is login_hint if known, else the app's run-as user. */
    private void authorize(HttpExchange ex) throws IOException {
        var p = form(ex.getRequestURI().getRawQuery());
        JSONObject app = app(p.get("client_id"));
        String redirect = p.get("redirect_uri");
        if (app == null || redirect == null || !app.getJSONArray("callbackUrls").toList().contains(redirect)) {
            send(ex, 400, "text/html;charset=UTF-8", (app == null ? "error=invalid_client_id&error_description=client identifier invalid"
                    : "error=redirect_uri_mismatch&error_description=redirect_uri must match configuration").getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Here login_hint picks the user who is signed in. Salesforce only uses it to prefill the
        // login form.
        String userId = app.getString("runAsUserId");
        for (JSONObject u : objects.get("User").rows()) if (u.getString("Username").equalsIgnoreCase(p.get("login_hint"))) userId = u.getString("Id");
        String q;
        if (!"code".equals(p.get("response_type"))) q = "error=unsupported_response_type&error_description=response%20type%20not%20supported";
        else if (p.containsKey("code_challenge") && !"S256".equals(p.getOrDefault("code_challenge_method", "S256")))
            q = "error=invalid_request&error_description=unsupported%20code_challenge_method";
        else {
            var b = new byte[24];
            RANDOM.nextBytes(b);
            String code = "aPrx" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            codes.put(code, new JSONObject().put("clientId", app.getString("clientId")).put("redirect", redirect).put("userId", userId)
                    .put("challenge", p.getOrDefault("code_challenge", "")));
            q = "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
        }
        if (p.containsKey("state")) q += "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + q);
        send(ex, 302, null, new byte[0]);
    }

    private void token(HttpExchange ex) throws IOException {
        var p = form(body(ex));
        JSONObject app = app(p.get("client_id"));
        String grant = String.valueOf(p.get("grant_type")), secret = p.get("client_secret"), userId;
        String[] err = null;
        if (!Set.of("authorization_code", "client_credentials", "refresh_token").contains(grant))
            err = new String[]{"unsupported_grant_type", "grant type not supported"};
        else if (app == null) err = new String[]{"invalid_client_id", "client identifier invalid"};
        else if (secret != null && !secret.equals(app.getString("clientSecret"))) err = new String[]{"invalid_client", "invalid client credentials"};
        if (err != null) { oauthError(ex, err); return; }
        if (grant.equals("client_credentials")) {
            if (secret == null) { oauthError(ex, "invalid_client", "invalid client credentials"); return; }
            userId = app.optString("runAsUserId", null);
            if (userId == null) { oauthError(ex, "invalid_grant", "no client credentials user enabled"); return; }
        } else if (grant.equals("refresh_token")) {
            userId = refreshTokens.get(String.valueOf(p.get("refresh_token")));
            if (userId == null) { oauthError(ex, "invalid_grant", "expired access/refresh token"); return; }
        } else {
            JSONObject c = codes.remove(String.valueOf(p.get("code")));
            String verifier = p.get("code_verifier");
            if (c == null || !c.getString("clientId").equals(app.getString("clientId"))) { oauthError(ex, "invalid_grant", "invalid authorization code"); return; }
            if (!c.getString("redirect").equals(p.get("redirect_uri"))) { oauthError(ex, "redirect_uri_mismatch", "redirect_uri must match configuration"); return; }
            if (!c.getString("challenge").isEmpty() && (verifier == null || !c.getString("challenge").equals(s256(verifier)))) {
                oauthError(ex, "invalid_grant", "invalid code verifier"); return;
            }
            if (c.getString("challenge").isEmpty() && secret == null) { oauthError(ex, "invalid_client", "invalid client credentials"); return; }
            userId = c.getString("userId");
        }
        // scope is always "api refresh_token", whatever the request asked for. signature is Base64
        // of a hash of the user Id and a clock reading, so it cannot be checked with the client
        // secret. Salesforce's signature is an HMAC-SHA256 over id and issued_at keyed with that
        // secret.
        var r = new JSONObject().put("access_token", newToken(sessions, userId)).put("instance_url", url())
                .put("id", url() + "/id/" + org().getString("Id") + "/" + userId).put("token_type", "Bearer")
                .put("issued_at", String.valueOf(System.currentTimeMillis())).put("scope", "api refresh_token")
                .put("signature", Base64.getEncoder().encodeToString(s256(userId + System.nanoTime()).getBytes(StandardCharsets.UTF_8)));
        if (grant.equals("authorization_code")) r.put("refresh_token", newToken(refreshTokens, userId));
        json(ex, 200, r);
    }

    private static void oauthError(HttpExchange ex, String... e) throws IOException {
        json(ex, 400, new JSONObject().put("error", e[0]).put("error_description", e[1]));
    }

    private static String s256(String s) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** GET /id/{org}/{user} (identity URL handed out with tokens) and /services/oauth2/userinfo. */
    private void identity(HttpExchange ex, String path) throws IOException {
        String me = auth(ex);
        if (me == null) return;
        String[] seg = path.split("/");
        JSONObject u = user(path.startsWith("/id/") && seg.length == 4 ? seg[3] : me);
        if (u == null || !path.startsWith("/id/") && !path.endsWith("userinfo")) { error(ex, 404, "NOT_FOUND", "The requested resource does not exist"); return; }
        String orgId = org().getString("Id"), idUrl = url() + "/id/" + orgId + "/" + u.getString("Id");
        var r = new JSONObject().put("user_id", u.getString("Id")).put("organization_id", orgId).put("email", u.getString("Email"));
        if (path.startsWith("/id/")) r.put("id", idUrl).put("username", u.getString("Username")).put("display_name", u.getString("Name"))
                .put("active", u.optBoolean("IsActive")).put("urls", new JSONObject().put("rest", url() + "/services/data/v{version}/")
                        .put("query", url() + "/services/data/v{version}/query/").put("sobjects", url() + "/services/data/v{version}/sobjects/"));
        else r.put("sub", idUrl).put("preferred_username", u.getString("Username")).put("name", u.getString("Name"));
        json(ex, 200, r);
    }

    // ── REST ──────────────────────────────────────────────────────────────────────────────────
    private void rest(HttpExchange ex, String ver, String rest) throws IOException {
        String userId = auth(ex);
        if (userId == null) return;
        String[] s = rest.split("/");
        var q = form(ex.getRequestURI().getRawQuery());
        if (s.length == 1 && s[0].equals("sobjects")) globalDescribe(ex, ver);
        else if (s.length == 3 && s[0].equals("sobjects") && s[2].equals("describe")) json(ex, 200, describe(notFoundIfUnknown(s[1]), ver));
        else if (s.length >= 3 && s[0].equals("sobjects") && s[2].equals("listviews")) listViews(ex, ver, userId, notFoundIfUnknown(s[1]), s);
        else if (s.length == 4 && s[0].equals("sobjects")) blob(ex, notFoundIfUnknown(s[1]), s[2], s[3]);
        else if (s.length == 6 && s[0].equals("sobjects") && s[3].equals("richTextImageFields")) richTextImage(ex, notFoundIfUnknown(s[1]), s[2], s[4], s[5]);
        else if (s.length == 1 && s[0].equals("query") && q.containsKey("q")) {
            List<JSONObject> rows = Soql.run(this, userId, q.get("q"), ver);
            json(ex, 200, page(ver, "01g" + String.format("%012d", cursorSeq.incrementAndGet()), rows, 0));
        } else if (s.length == 2 && s[0].equals("query") && s[1].matches("01g\\w+-\\d+")) {
            String[] loc = s[1].split("-");
            List<JSONObject> rows = cursors.get(loc[0]);
            if (rows == null) error(ex, 400, "INVALID_QUERY_LOCATOR", "invalid query locator");
            else json(ex, 200, page(ver, loc[0], rows, Integer.parseInt(loc[1])));
        } else if (rest.equals("actions/standard/emailSimple") && ex.getRequestMethod().equals("POST")) emailSimple(ex, userId);
        else error(ex, 404, "NOT_FOUND", "The requested resource does not exist");
    }

    private Obj notFoundIfUnknown(String name) {
        Obj o = objects.get(name);
        if (o == null) throw new Soql.Err(404, "NOT_FOUND", "The requested resource does not exist");
        return o;
    }

    /** One page of a result; the rest waits under its locator for nextRecordsUrl. */
    private JSONObject page(String ver, String locator, List<JSONObject> rows, int from) {
        // pageSize is fixed by the data set, with 2000 as the default. The batchSize in the
        // Sforce-Query-Options header, which Salesforce honours, is ignored here.
        int to = Math.min(rows.size(), from + pageSize);
        var r = new JSONObject().put("totalSize", rows.size()).put("done", to >= rows.size())
                .put("records", new JSONArray(rows.subList(Math.min(from, to), to)));
        if (to < rows.size()) { cursors.put(locator, rows); r.put("nextRecordsUrl", "/services/data/" + ver + "/query/" + locator + "-" + to); }
        else cursors.remove(locator);
        return r;
    }

    private void globalDescribe(HttpExchange ex, String ver) throws IOException {
        var list = new JSONArray();
        for (Obj o : objects.values()) list.put(summary(o, ver));
        json(ex, 200, new JSONObject().put("encoding", "UTF-8").put("maxBatchSize", 200).put("sobjects", list));
    }

    private static JSONObject summary(Obj o, String ver) {
        JSONObject s = o.schema();
        String base = "/services/data/" + ver + "/sobjects/" + o.name();
        return new JSONObject().put("name", o.name()).put("label", s.optString("label", o.name()))
                .put("labelPlural", s.optString("labelPlural", s.optString("label", o.name()) + "s")).put("keyPrefix", s.getString("keyPrefix"))
                .put("queryable", s.optBoolean("queryable", true)).put("deprecatedAndHidden", s.optBoolean("deprecatedAndHidden", false))
                .put("custom", o.name().endsWith("__c")).put("urls", new JSONObject().put("sobject", base).put("describe", base + "/describe"));
    }

    private JSONObject describe(Obj o, String ver) {
        var fields = new JSONArray();
        for (JSONObject f : o.fields().values()) {
            var d = new JSONObject(f, JSONObject.getNames(f));
            d.remove("sizeOf");
            d.remove("childRelationshipName");
            // custom, filterable and nillable are derived from the field's name and type alone.
            // Below, every child relationship reports cascadeDelete false. Salesforce describes
            // each field and relationship with its own values.
            fields.put(d.put("custom", f.getString("name").endsWith("__c")).put("filterable", !f.getString("type").equals("base64"))
                    .put("nillable", !f.getString("type").equals("id")));
        }
        var children = new JSONArray();
        for (Obj c : objects.values())
            for (JSONObject f : c.fields().values())
                if (f.getJSONArray("referenceTo").toList().contains(o.name()))
                    children.put(new JSONObject().put("childSObject", c.name()).put("field", f.getString("name"))
                            .put("relationshipName", f.opt("childRelationshipName") == null ? JSONObject.NULL : f.get("childRelationshipName"))
                            .put("cascadeDelete", false).put("deprecatedAndHidden", false));
        return summary(o, ver).put("fields", fields).put("childRelationships", children);
    }

    private List<JSONObject> listViewRows(Obj o) {
        return objects.get("ListView").rows().stream().filter(r -> r.getString("SobjectType").equals(o.name())).toList();
    }

    private void listViews(HttpExchange ex, String ver, String userId, Obj o, String[] s) throws IOException {
        String base = "/services/data/" + ver + "/sobjects/" + o.name() + "/listviews";
        if (s.length == 3) {
            var list = new JSONArray();
            for (JSONObject lv : listViewRows(o)) {
                String url = base + "/" + lv.getString("Id");
                list.put(new JSONObject().put("id", lv.getString("Id")).put("label", lv.getString("Name"))
                        .put("developerName", lv.getString("DeveloperName")).put("soqlCompatible", true).put("url", url)
                        .put("describeUrl", url + "/describe").put("resultsUrl", url + "/results"));
            }
            json(ex, 200, new JSONObject().put("done", true).put("listviews", list).put("nextRecordsUrl", JSONObject.NULL).put("size", list.length()));
            return;
        }
        // Only the describe URL of a single list view is served. The resultsUrl handed out above
        // gets 404 here, whereas Salesforce returns the view's records there.
        JSONObject lv = s.length == 5 && s[4].equals("describe") ? listViewRows(o).stream()
                .filter(r -> id15(r.getString("Id")).equals(id15(s[3]))).findFirst().orElse(null) : null;
        if (lv == null) { error(ex, 404, "NOT_FOUND", "The requested resource does not exist"); return; }
        String soql = lv.getString("_query");
        // whereCondition is always an empty "and" group, not the filters of the view's query as
        // Salesforce reports them.
        json(ex, 200, Soql.listViewDescribe(Soql.parse(this, userId, soql)).put("id", lv.getString("Id")).put("query", soql)
                .put("whereCondition", new JSONObject().put("conditions", new JSONArray()).put("conjunction", "and")));
    }

    private void sendFile(HttpExchange ex, String file, String contentType) throws IOException {
        byte[] b = Files.readAllBytes(dataDir.resolve(file));
        String type = contentType != null ? contentType : URLConnection.guessContentTypeFromName(file);
        send(ex, 200, type != null ? type : "application/octet-stream", b);
    }

    /** GET /sobjects/{o}/{id}/{base64 field}: VersionData, Body, Content. */
    private void blob(HttpExchange ex, Obj o, String id, String field) throws IOException {
        JSONObject r = o.byId().get(id15(id)), f = o.fields().get(field.toLowerCase());
        if (r == null || f == null || !f.getString("type").equals("base64") || !r.has(f.getString("name"))) {
            error(ex, 404, "NOT_FOUND", "The requested resource does not exist");
            return;
        }
        sendFile(ex, r.getString(f.getString("name")), r.optString("ContentType", null));
    }

    /** GET /sobjects/{o}/{id}/richTextImageFields/{field}/{refid}: only refids the record's rich-text HTML holds. */
    private void richTextImage(HttpExchange ex, Obj o, String id, String field, String refid) throws IOException {
        JSONObject r = o.byId().get(id15(id)), f = o.fields().get(field.toLowerCase());
        String file = dataset.getJSONObject("richTextImages").optString(refid, null);
        if (r == null || f == null || !"richtextarea".equals(f.opt("extraTypeInfo")) || file == null
                || !r.optString(f.getString("name")).contains("refid=" + refid)) {
            error(ex, 404, "NOT_FOUND", "The requested resource does not exist");
            return;
        }
        sendFile(ex, file, null);
    }

    /** GET /servlet/rtaImage?eid=..&feoid=..&refid=.. (the src in rich-text HTML). */
    private void rtaServlet(HttpExchange ex) throws IOException {
        if (auth(ex) == null) return;
        String file = dataset.getJSONObject("richTextImages").optString(String.valueOf(form(ex.getRequestURI().getRawQuery()).get("refid")), null);
        if (file == null) error(ex, 404, "NOT_FOUND", "The requested resource does not exist");
        else sendFile(ex, file, null);
    }

    /** POST /actions/standard/emailSimple: each message becomes one JSON line in the outbox file. */
    private void emailSimple(HttpExchange ex, String userId) throws IOException {
        JSONArray inputs;
        try {
            inputs = new JSONObject(body(ex)).getJSONArray("inputs");
        } catch (JSONException e) {
            error(ex, 400, "JSON_PARSER_ERROR", e.getMessage());
            return;
        }
        var results = new JSONArray();
        boolean ok = true;
        for (Object o : inputs) {
            JSONObject in = (JSONObject) o;
            // Only a blank emailAddresses, emailSubject or emailBody is rejected. Addresses are
            // not checked, and senderType and senderAddress are copied into the outbox line as
            // given. Salesforce rejects a senderAddress that is not one of the org's org-wide
            // addresses.
            String missing = Stream.of("emailAddresses", "emailSubject", "emailBody").filter(k -> in.optString(k).isBlank()).findFirst().orElse(null);
            var r = new JSONObject().put("actionName", "emailSimple").put("outputValues", JSONObject.NULL);
            if (missing != null) {
                ok = false;
                results.put(r.put("isSuccess", false).put("errors", new JSONArray().put(new JSONObject()
                        .put("statusCode", "REQUIRED_FIELD_MISSING").put("message", "Missing required input parameter: " + missing).put("fields", new JSONArray()))));
                continue;
            }
            var line = new JSONObject(in.toMap()).put("sentBy", user(userId).getString("Username")).put("sentAt", Instant.now().toString());
            synchronized (this) {
                if (outbox.toAbsolutePath().getParent() != null) Files.createDirectories(outbox.toAbsolutePath().getParent());
                Files.writeString(outbox, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            results.put(r.put("isSuccess", true).put("errors", JSONObject.NULL));
        }
        json(ex, ok ? 200 : 400, results);
    }
}
