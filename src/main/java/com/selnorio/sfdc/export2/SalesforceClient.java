/*
 * A REST and SOAP client for one Salesforce connection. Each login path sets the access token and
 * data host on the shared Connection, fills the user and org fields, and stores a matching relogin
 * action. All REST reads go through open(). On a 401 it runs that action once, under the instance
 * lock, and retries the request. The token and instanceUrl are written together under the same
 * lock that token() reads with. Queries are followed across every result page, and downloads send
 * the token only to the instance's own host.
 */
package com.selnorio.sfdc.export2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.LongConsumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.selnorio.sfdc.model.Connection;

/**
 * Salesforce REST/SOAP client: login (SOAP, OAuth code + PKCE, client credentials),
 * queries, describes and downloads. One instance is shared by several threads.
 */
public class SalesforceClient {

    /**
     * REST API version prefix used by every relative data path.
     */
    private static final String API = "/services/data/v62.0";
    /** Answers a proxy's 407 with http(s).proxyUser / http(s).proxyPassword; handed to every HttpClient the program builds. */
    public static final Authenticator PROXY_AUTH = new Authenticator() {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // The scheme comes from the URL being requested, so http and https proxies are looked
            // up separately. When there is no URL, "https" is used.
            String scheme = getRequestingURL() == null ? "https" : getRequestingURL().getProtocol();
            String user = System.getProperty(scheme + ".proxyUser");
            // Returns no credentials for non-proxy challenges or when no proxy user is set. A
            // missing password property becomes an empty password.
            return getRequestorType() != RequestorType.PROXY || user == null ? null
                    : new PasswordAuthentication(user, System.getProperty(scheme + ".proxyPassword", "").toCharArray());
        }
    };
    /**
     * One static HttpClient serves every instance, with a 30-second connect timeout and the proxy
     * authenticator.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).authenticator(PROXY_AUTH).build();
    /**
     * base64url without "=" padding, the form PKCE verifiers and challenges use.
     */
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();

    /** The connection; after login {@code instanceUrl} is the data host and the user/org fields are filled. */
    public final Connection settings;

    /** Logs in again with the credentials of the last login (used on 401 INVALID_SESSION_ID). */
    private interface Login { void run() throws Exception; }
    /**
     * Volatile because request threads read it without holding the lock. It stays null until a
     * login succeeds.
     */
    private volatile Login relogin;

    public SalesforceClient(Connection settings) {
        this.settings = settings;
    }

    // ---------------------------------------------------------------- login

    /** Partner SOAP login with username and password + security token. */
    public final void loginWithSoap(String user, String password, String token) throws Exception {
        // The login host is captured before soapLogin replaces instanceUrl with the data host, so
        // relogin goes back to the same login host.
        String base = base();
        // The security token is appended to the password; with a null token the password is sent
        // alone.
        String secret = password + (token == null ? "" : token);
        soapLogin(base, user, secret);
        // Set only after a successful login, so a failed login leaves the previous relogin in
        // place.
        relogin = () -> soapLogin(base, user, secret);
    }

    private void soapLogin(String base, String user, String secret) throws Exception {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:urn=\"urn:partner.soap.sforce.com\"><soapenv:Body><urn:login>"
                + "<urn:username>" + xml(user) + "</urn:username><urn:password>" + xml(secret) + "</urn:password>"
                + "</urn:login></soapenv:Body></soapenv:Envelope>";
        HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/services/Soap/u/62.0"))
                .header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "login")
                .POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofByteArray());
        Document d;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // no DTD, so no external entities
            d = f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body()));
        } catch (Exception e) {
            // A body that does not parse as XML is reported by HTTP status and endpoint instead of
            // a parser error.
            throw new IOException("HTTP " + r.statusCode() + " from " + base + "/services/Soap/u/62.0");
        }
        if (!tag(d, "faultstring").isEmpty())
            throw new IOException(tag(d, "faultstring"));
        if ("true".equals(tag(d, "passwordExpired")))
            throw new IOException("The password has expired; change it in Salesforce first.");
        URI server = URI.create(tag(d, "serverUrl"));
        // The token and host are written together under the same lock that token() and the 401
        // check in open() use.
        synchronized (this) {
            settings.accessToken = tag(d, "sessionId");
            settings.instanceUrl = server.getScheme() + "://" + server.getRawAuthority();
        }
        settings.orgId = tag(d, "organizationId");
        settings.orgName = tag(d, "organizationName");
        settings.userName = tag(d, "userFullName");
        settings.userEmail = tag(d, "userEmail");
    }

    /** URL of the OAuth authorize page; {@code codeChallenge} (S256) may be null. */
    public final String buildAuthorizeUrl(String callbackUrl, String codeChallenge) {
        // The challenge is not URL-encoded: base64url output has only URL-safe characters.
        return base() + "/services/oauth2/authorize?response_type=code&client_id=" + enc(settings.clientId)
                + "&redirect_uri=" + enc(callbackUrl)
                + (codeChallenge == null ? "" : "&code_challenge=" + codeChallenge + "&code_challenge_method=S256")
                + "&scope=" + enc("api refresh_token");
    }

    /** Exchanges an authorization code for a token; {@code codeVerifier} may be null. */
    public final void exchangeCode(String code, String callbackUrl, String codeVerifier) throws Exception {
        String base = base();
        String secret;
        try {
            secret = settings.decryptClientSecret();
        } catch (GeneralSecurityException e) {
            // A secret that cannot be decrypted is treated as no secret, and the request is sent
            // without client_secret.
            secret = "";
        }
        // The same client parameters are reused by the refresh-token relogin below.
        String auth = "&client_id=" + enc(settings.clientId) + (secret.isEmpty() ? "" : "&client_secret=" + enc(secret));
        JSONObject t = token(base, "grant_type=authorization_code&code=" + enc(code) + "&redirect_uri=" + enc(callbackUrl)
                + auth + (codeVerifier == null ? "" : "&code_verifier=" + enc(codeVerifier)));
        identity(t);
        String refresh = t.optString("refresh_token", "");
        // Without a refresh token relogin is null, so a later 401 is thrown instead of retried.
        relogin = refresh.isEmpty() ? null : () -> token(base, "grant_type=refresh_token&refresh_token=" + enc(refresh) + auth);
    }

    /** OAuth client-credentials login with {@code settings.clientId} and the decrypted client secret. */
    public final void loginClientCredentials() throws Exception {
        String base = base();
        // Unlike exchangeCode, a decryption failure here propagates to the caller.
        String form = "grant_type=client_credentials&client_id=" + enc(settings.clientId)
                + "&client_secret=" + enc(settings.decryptClientSecret());
        identity(token(base, form));
        relogin = () -> token(base, form);
    }

    private JSONObject token(String base, String form) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/services/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        // Any non-2xx status is turned into an IOException using the OAuth "error:
        // error_description" text when present.
        if (r.statusCode() / 100 != 2)
            throw new IOException(errorMessage(r.statusCode(), r.body()));
        JSONObject t = new JSONObject(r.body());
        synchronized (this) {
            settings.accessToken = t.getString("access_token");
            // Trailing slashes are removed so paths such as API can be appended directly.
            settings.instanceUrl = t.getString("instance_url").replaceAll("/+$", "");
        }
        return t;
    }

    private void identity(JSONObject token) throws Exception {
        // The "id" value is an absolute URL, so getJson uses it as given with the newly stored
        // token.
        JSONObject id = getJson(token.getString("id"));
        settings.orgId = id.optString("organization_id", "");
        // A username already set on the connection is kept; the identity username fills it only
        // when blank.
        if (settings.username == null || settings.username.isBlank())
            settings.username = id.optString("username", "");
        settings.userName = id.optString("display_name", "");
        settings.userEmail = id.optString("email", "");
        settings.orgName = query("SELECT Name FROM Organization").getJSONArray("records").getJSONObject(0).optString("Name", "");
    }

    /** PKCE code verifier: 32 random bytes, base64url without padding. */
    public static String generateCodeVerifier() {
        // 32 random bytes encode to 43 base64url characters.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return B64URL.encodeToString(bytes);
    }

    /** PKCE S256 challenge of a verifier. */
    public static String pkceChallenge(String verifier) {
        try {
            // SHA-256 of the ASCII verifier, which also gives 43 characters.
            return B64URL.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- data

    /** Runs a SOQL query and returns every row (all pages) in {@code records}. */
    public final JSONObject query(String soql) throws Exception {
        JSONObject all = getJson(API + "/query?q=" + enc(soql));
        JSONArray records = all.getJSONArray("records");
        // Each page's nextRecordsUrl is fetched and its rows are appended to the first page's
        // records array, until a page has no such URL.
        for (JSONObject page = all; page.has("nextRecordsUrl"); ) {
            page = getJson(page.getString("nextRecordsUrl"));
            page.getJSONArray("records").forEach(records::put);
        }
        // The merged result is marked as a single finished page; totalSize is left as the server
        // sent it.
        all.remove("nextRecordsUrl");
        all.put("done", true);
        return all;
    }

    /** Describe of one object ({@code fields}, {@code childRelationships}, ...). */
    public final JSONObject describeSObject(String obj) throws Exception {
        return getJson(API + "/sobjects/" + obj + "/describe");
    }

    /** "Label (ApiName)" of every queryable object, sorted by label. */
    public final List<String> listSObjects() throws Exception {
        JSONArray objects = getJson(API + "/sobjects").getJSONArray("sobjects");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            JSONObject o = objects.getJSONObject(i);
            if (o.optBoolean("queryable") && !o.optBoolean("deprecatedAndHidden"))
                names.add(o.optString("label") + " (" + o.optString("name") + ")");
        }
        // Case-insensitive sort on the "Label (ApiName)" strings, which order by label first.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** "Label (ApiName)" → "ApiName"; text without parentheses comes back trimmed, null stays null. */
    public static String extractApiName(String display) {
        if (display == null)
            return null;
        // The last parentheses are used, so "Case (Legacy) (Case__c)" gives "Case__c".
        int open = display.lastIndexOf('('), close = display.lastIndexOf(')');
        // When there is no pair, or ")" comes before "(", the whole trimmed text is returned.
        return open >= 0 && close > open ? display.substring(open + 1, close).trim() : display.trim();
    }

    /** Streams a blob (relative REST path or absolute URL) into {@code out}, reporting running byte totals. */
    public final void downloadFile(String pathOrUrl, OutputStream out, LongConsumer progress) throws Exception {
        String url = absolute(pathOrUrl);
        // The bearer token is added only when the URL's host equals the instance host.
        try (InputStream in = open(url, sameHost(url))) {
            byte[] buf = new byte[65536];
            long total = 0;
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                total += n;
                // The callback receives the running total, not the size of each chunk: 65536 then
                // 131072 for two full reads.
                if (progress != null)
                    progress.accept(total);
            }
        }
    }

    /** Bytes of an image; the token is sent only to the instance's own host. */
    public final byte[] fetchImageBytes(String url) throws Exception {
        String abs = absolute(url);
        try (InputStream in = open(abs, sameHost(abs))) {
            return in.readAllBytes();
        }
    }

    /** SOQL of a list view. */
    public final String listViewSoql(String obj, String listViewId) throws Exception {
        return getJson(API + "/sobjects/" + obj + "/listviews/" + listViewId + "/describe").optString("query", "");
    }

    /** Active users whose name, username, email or Id matches the keyword. */
    public final List<JSONObject> searchUsers(String keyword) throws Exception {
        // Backslashes are escaped before quotes; doing it the other way round would double the
        // backslash added for each quote.
        String k = keyword.trim().replace("\\", "\\\\").replace("'", "\\'");
        JSONArray rows = query("SELECT Id, Name, Username, Email FROM User WHERE IsActive = true AND (Name LIKE '%" + k
                + "%' OR Username LIKE '%" + k + "%' OR Email LIKE '%" + k + "%'"
                + (k.matches("[a-zA-Z0-9]{15}|[a-zA-Z0-9]{18}") ? " OR Id = '" + k + "'" : "")
                + ") ORDER BY Name LIMIT 50").getJSONArray("records");
        List<JSONObject> users = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++)
            users.add(rows.getJSONObject(i));
        return users;
    }

    // ---------------------------------------------------------------- http

    private JSONObject getJson(String pathOrUrl) throws Exception {
        // getJson always sends the token, whatever the host.
        try (InputStream in = open(absolute(pathOrUrl), true)) {
            return new JSONObject(new JSONTokener(in));
        }
    }

    /** GET; on 401 logs in again once (when the token was sent) and throws on any other non-2xx answer. */
    private InputStream open(String url, boolean withToken) throws Exception {
        // The token used is kept so that after a 401 the code can tell whether another thread has
        // already logged in again.
        String token = token();
        HttpResponse<InputStream> r = HTTP.send(get(url, withToken ? token : null), HttpResponse.BodyHandlers.ofInputStream());
        if (r.statusCode() == 401 && withToken && relogin != null) {
            // The rejected response's body is closed before the retry.
            r.body().close();
            synchronized (this) {
                // Only the first thread to see the 401 for a given token logs in. If two threads
                // both fail with token T and the first replaces it with T2, the second finds T2
                // stored and skips the login.
                if (token.equals(settings.accessToken))
                    relogin.run();
            }
            // Exactly one retry, with whatever token is now stored. A second 401 falls through to
            // the error below.
            r = HTTP.send(get(url, token()), HttpResponse.BodyHandlers.ofInputStream());
        }
        if (r.statusCode() / 100 == 2)
            return r.body();
        // The error body is read for the message, then closed by try-with-resources.
        try (InputStream in = r.body()) {
            throw new IOException(errorMessage(r.statusCode(), new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private static HttpRequest get(String url, String token) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).GET();
        if (token != null)
            b.header("Authorization", "Bearer " + token);
        return b.build();
    }

    /**
     * Synchronized so the token is read consistently with the writes made during login.
     */
    private synchronized String token() {
        return settings.accessToken;
    }

    /** Salesforce's "errorCode: message" or OAuth's "error: error_description". */
    private static String errorMessage(int status, String body) {
        try {
            // REST errors come as an array of objects and OAuth errors as a single object, so both
            // shapes are accepted.
            Object v = new JSONTokener(body).nextValue();
            JSONObject o = v instanceof JSONArray a ? a.getJSONObject(0) : (JSONObject) v;
            if (o.has("errorCode"))
                return o.optString("errorCode") + ": " + o.optString("message");
            if (o.has("error"))
                return o.optString("error") + ": " + o.optString("error_description");
        } catch (Exception ignored) {
        }
        // For example "HTTP 502: Bad Gateway", or just "HTTP 502" for a blank body.
        return "HTTP " + status + (body.isBlank() ? "" : ": " + body);
    }

    private String base() {
        return settings.instanceUrl.replaceAll("/+$", "");
    }

    private String absolute(String pathOrUrl) {
        // Anything beginning with "http", which includes https, is taken as already absolute.
        return pathOrUrl.startsWith("http") ? pathOrUrl : base() + pathOrUrl;
    }

    private boolean sameHost(String url) {
        // String.valueOf turns a URL without a host into "null" instead of throwing, which then
        // never matches.
        return String.valueOf(URI.create(url).getHost()).equalsIgnoreCase(URI.create(base()).getHost());
    }

    private static String enc(String s) {
        // URLEncoder encodes spaces as "+", so these are changed to %20. A literal "+" was already
        // encoded as %2B.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String xml(String s) {
        // "&" is replaced first so that the entities added afterwards are not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String tag(Document d, String name) {
        // Matches the tag name in any namespace and takes the first occurrence. A missing tag
        // gives an empty string.
        NodeList n = d.getElementsByTagNameNS("*", name);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent();
    }
}
