package com.quanetix.android.stub;

import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the content server, which can't be had here: a small HTTP server on 127.0.0.1
 * (a free port) answering the endpoints the app calls, computed from the request and the sample
 * data in stubs/data: accounts.txt (key|catCode,...), categories.txt (catCode|version|name[|metaid]),
 * categories/<catCode>.sql, resources.sql and groupsettings.sql, built into SQLite databases at
 * start. It issues no customer keys: a key it doesn't know is refused. One handler per path prefix.
 */
public class ContentServerStub {
    public static final File DATA = new File("stubs/data");
    static final String REFUSAL = "ERROR\ninvalid customer key\n";
    static final String DATE = "2026-01-01";
    static final String SIGN_IN_REFUSAL = "{\"status\":0,\"message\":\"This server signs no one in: it issues no customer keys.\"}";
    static final String SIGN_IN_FIELDS = "<input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\">";

    private HttpServer server;
    private File dbDir;
    private final Map<String, List<Integer>> accounts = new HashMap<String, List<Integer>>();
    private final Map<Integer, Integer> versions = Collections.synchronizedMap(new HashMap<Integer, Integer>());
    private final Map<Integer, String> names = new HashMap<Integer, String>();
    private final Map<Integer, String> metaids = new HashMap<Integer, String>();
    private final Set<Integer> failing = Collections.synchronizedSet(new HashSet<Integer>());
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final Map<String, Map<String, JSONObject>> notes = new HashMap<String, Map<String, JSONObject>>();

    public void start() throws IOException {
        for (String[] f : readLines("accounts.txt")) {
            List<Integer> cats = new ArrayList<Integer>();
            for (String c : f[1].split(","))
                cats.add(Integer.valueOf(c));
            accounts.put(f[0], cats);
        }
        for (String[] f : readLines("categories.txt")) {
            versions.put(Integer.valueOf(f[0]), Integer.valueOf(f[1]));
            names.put(Integer.valueOf(f[0]), f[2]);
            metaids.put(Integer.valueOf(f[0]), f.length > 3 ? f[3] : "1");
        }
        // notes.txt: the notes an account holds from the start (key|note JSON)
        for (String[] f : readLines("notes.txt")) {
            try {
                JSONObject n = new JSONObject(f[1]);
                getNotes(f[0]).put(n.getString("type") + "^" + n.getInt("catcode") + "^" + n.getInt("code") + "^"
                        + n.getString("startLocation") + "^" + n.getInt("length"), n);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        dbDir = Files.createTempDirectory("stub-dbs").toFile();
        File[] sqls = new File(DATA, "categories").listFiles();
        for (File sql : sqls)
            build(sql, new File(dbDir, sql.getName().replace(".sql", ".db")));
        // resources.sql and groupsettings.sql for every account, <name>-<key>.sql for one that has its own
        for (File sql : DATA.listFiles()) {
            if (sql.getName().matches("(resources|groupsettings)(-.+)?\\.sql"))
                build(sql, new File(dbDir, sql.getName().replace(".sql", ".db")));
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/syncdb/", new KeyedHandler() {
            void answer(HttpExchange ex, Map<String, String> q, List<Integer> cats) throws IOException {
                syncdb(ex, q, cats);
            }
        });
        server.createContext("/cogniq/update/keep", new KeyedHandler() {
            void answer(HttpExchange ex, Map<String, String> q, List<Integer> cats) throws IOException {
                reply(ex, 200, (accounts.containsKey(q.get("p")) ? "OK\n" : REFUSAL).getBytes(StandardCharsets.UTF_8));
            }
        });
        // PubMed: a citation's title, its page or text, and a search
        KeyedHandler medline = new KeyedHandler() {
            void answer(HttpExchange ex, Map<String, String> q, List<Integer> cats) throws IOException {
                medline(ex, q);
            }
        };
        for (String path : new String[]{"/tapi/", "/ecittext", "/esearch"})
            server.createContext(path, medline);
        // sign-in: the onboarding and sign-in pages, and the sign-in APIs, which refuse every sign-in
        for (String api : new String[] {"account-signin-api", "account-create-api", "activate-account"}) {
            server.createContext("/apis/" + api, new KeyedHandler() {
                void answer(HttpExchange ex, Map<String, String> q, List<Integer> cats) throws IOException {
                    reply(ex, 200, SIGN_IN_REFUSAL.getBytes(StandardCharsets.UTF_8));
                }
            });
        }
        server.createContext("/apis/medlsignin", new KeyedHandler() {
            void answer(HttpExchange ex, Map<String, String> q, List<Integer> cats) throws IOException {
                page(ex, "<form action=\"/apis/account-signin-api\">" + SIGN_IN_FIELDS + "<input type=\"submit\" value=\"Sign in\"></form>");
            }
        });
        final String servlet = "/" + UBActivity.getMainServletName();
        server.createContext(servlet + "/apponboard", new KeyedHandler() {
            void answer(HttpExchange ex, Map<String, String> q, List<Integer> cats) throws IOException {
                // the page posts the form to an API and hands the reply to the app's interface
                page(ex, "<form id=\"f\"><input type=\"hidden\" name=\"bid\" value=\"" + q.get("bid")
                        + "\"><input type=\"hidden\" name=\"pid\" value=\"" + q.get("pid") + "\">" + SIGN_IN_FIELDS + "</form>"
                        + "<button onclick=\"send('account-signin-api','accountSignin')\">Sign in</button>"
                        + "<button onclick=\"send('account-create-api','accountCreated')\">Create account</button>"
                        + "<button onclick=\"appInterface.accountRestore()\">Restore</button>"
                        + "<a href=\"" + servlet + "/inappcatalog\">Catalog</a><script>function send(api, call) {"
                        + "var x = new XMLHttpRequest(); x.open('POST', '/apis/' + api);"
                        + "x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
                        + "x.onload = function() { appInterface[call](x.responseText); };"
                        + "x.send(new URLSearchParams(new FormData(document.getElementById('f'))).toString()); }</script>");
            }
        });
        server.createContext(servlet + "/inappcatalog", new KeyedHandler() {
            void answer(HttpExchange ex, Map<String, String> q, List<Integer> cats) throws IOException {
                page(ex, "<p>Nothing to buy here.</p><button onclick=\"appInterface.browserAction()\">Close</button>");
            }
        });
        server.createContext("/syncdb/favorites", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                requests.add(ex.getRequestURI().toString());
                favorites(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
        });
        server.createContext("/syncdb/notes", new KeyedHandler() {
            void answer(HttpExchange ex, Map<String, String> q, List<Integer> cats) throws IOException {
                syncNotes(ex, q.get("key"), cats);
            }
        });
        // a PDF document: viewdb://docs/<name>.pdf links in pages come here (RecordViewClient.hitTest)
        server.createContext("/viewdb/docs/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                requests.add(ex.getRequestURI().toString());
                String name = ex.getRequestURI().getPath().substring("/viewdb/docs/".length());
                if (name.endsWith(".pdf"))
                    reply(ex, 200, pdf(name));
                else
                    reply(ex, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        // the app info page (AppInfoView): appinfo?ck=<key>&ln=<language>
        server.createContext("/appinfo", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                requests.add(ex.getRequestURI().toString());
                String query = ex.getRequestURI().getQuery();
                String key = null;
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("ck="))
                        key = pair.substring(3);
                }
                List<Integer> cats = accounts.get(key);
                if (cats == null)
                    reply(ex, 403, REFUSAL.getBytes(StandardCharsets.UTF_8));
                else
                    reply(ex, 200, appInfo(cats).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
        for (File f : dbDir.listFiles())
            f.delete();
        dbDir.delete();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // test-only: a new version of the category's database is out
    public void bumpVersion(int catCode) {
        versions.put(catCode, versions.get(catCode) + 1);
    }

    // test-only: downloads of the category's database fail (503)
    public void failDownloads(int catCode) {
        failing.add(catCode);
    }

    // test-only: runs once while the next notes post is answered, as if the user acted meanwhile
    public volatile Runnable duringNotesPost = null;

    // test-only: the answer to syncdb/resources waits until this opens
    public volatile CountDownLatch holdResources = new CountDownLatch(0);

    // path and query of each request so far, in order
    public List<String> getRequests() {
        return requests;
    }

    // a handler that logs the request and finds the account of its key (key=)
    abstract class KeyedHandler implements HttpHandler {
        abstract void answer(HttpExchange ex, Map<String, String> q, List<Integer> cats) throws IOException;

        public void handle(HttpExchange ex) throws IOException {
            requests.add(ex.getRequestURI().toString());
            Map<String, String> q = new HashMap<String, String>();
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            answer(ex, q, accounts.get(q.get("key")));
        }
    }

    // syncdb/account (profile), syncdb/profile (listing with type=nall, else a category's
    // database by type, id and ver), syncdb/inappactions, syncdb/resources and syncdb/groupsettings
    private void syncdb(HttpExchange ex, Map<String, String> q, List<Integer> cats) throws IOException {
        String path = ex.getRequestURI().getPath();
        StringBuilder sb = new StringBuilder("OK\n");
        if (path.equals("/syncdb/account") || (path.equals("/syncdb/profile") && "nall".equals(q.get("type")))) {
            if (cats == null) {
                reply(ex, 200, REFUSAL.getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean profile = path.equals("/syncdb/account");
            sb.append(profile ? "catcode|version|metaid|name\n" : "id|version|type|nameKey|date|size\n");
            for (int c : cats) {
                sb.append(c).append('|').append(versions.get(c)).append('|');
                sb.append(profile ? metaids.get(c) + "|" + names.get(c) : "c|" + c + "|" + DATE + "|" + new File(dbDir, c + ".db").length());
                sb.append('\n');
            }
            reply(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/syncdb/profile")) {
            int id = Integer.parseInt(q.get("id"));
            if (cats == null || !cats.contains(id))
                reply(ex, 403, REFUSAL.getBytes(StandardCharsets.UTF_8));
            else if (failing.contains(id))
                reply(ex, 503, "unavailable\n".getBytes(StandardCharsets.UTF_8));
            else if (!"c".equals(q.get("type")) || !String.valueOf(versions.get(id)).equals(q.get("ver")))
                reply(ex, 404, "no such database\n".getBytes(StandardCharsets.UTF_8));
            else
                reply(ex, 200, Files.readAllBytes(new File(dbDir, id + ".db").toPath()));
        } else if (path.equals("/syncdb/inappactions")) {
            // inappactions.txt's lines of this key (without a known key, the keyless lines: what
            // the onboarding offers), each with the catalog page of its product
            for (String[] f : readLines("inappactions.txt")) {
                if (f[0].equals(cats == null ? "" : q.get("key")))
                    sb.append(f[1]).append('|').append(f[2]).append('|').append(f[3]).append('|').append(f[4]).append('|')
                            .append(getBaseUrl()).append("ubapp/inappcatalog?key=").append(f[0]).append("&product=").append(f[2]).append('\n');
            }
            reply(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/syncdb/(resources|groupsettings)") && cats != null) {
            String name = path.substring("/syncdb/".length());
            File own = new File(dbDir, name + "-" + q.get("key") + ".db");
            final byte[] db = Files.readAllBytes((own.exists() ? own : new File(dbDir, name + ".db")).toPath());
            if (name.equals("resources") && holdResources.getCount() > 0) {
                // answered from a thread of its own, so other requests go on meanwhile
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            holdResources.await();
                            reply(ex, 200, db);
                        } catch (Exception e) {
                            ex.close();
                        }
                    }
                }).start();
                return;
            }
            reply(ex, 200, db);
        } else {
            reply(ex, cats == null ? 403 : 404, "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    // PubMed from citations.txt (pmid|journal|year|title|abstract), for any key: tapi/<pmid> its
    // title as JSON, ecittext its page (mode=html) or its text in a format (mode=text&format=),
    // esearch?term= links to the citations having every word of the term
    private void medline(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String[]> cits = new LinkedHashMap<String, String[]>();
        for (String[] f : readLines("citations.txt"))
            cits.put(f[0], f);
        String path = ex.getRequestURI().getPath();
        String[] c = cits.get(path.startsWith("/tapi/") ? path.substring(6) : q.get("pmid"));
        String body = null;
        if (path.equals("/esearch") && q.get("term") != null) {
            StringBuilder sb = new StringBuilder("<html><body><ul>\n");
            for (String[] f : cits.values()) {
                boolean all = true;
                for (String w : q.get("term").toLowerCase().split("\\s+"))
                    all &= (f[3] + " " + f[4]).toLowerCase().contains(w);
                if (all)
                    sb.append("<li><a href=\"viewdb://medline?id=").append(f[0]).append("\">").append(f[3]).append("</a></li>\n");
            }
            body = sb.append("</ul></body></html>\n").toString();
        } else if (c != null && path.startsWith("/tapi/")) {
            body = "{\"PMID\":\"" + c[0] + "\",\"TITLE\":" + JSONObject.quote(c[3]) + "}\n";
        } else if (c != null && path.equals("/ecittext")) {
            body = citationText(c, "html".equals(q.get("mode")) ? "HTML" : q.get("format"));
        }
        reply(ex, body == null ? 404 : 200, (body == null ? "not found\n" : body).getBytes(StandardCharsets.UTF_8));
    }

    // a citation in one of the share formats; null for one the sample data can't give (PDF)
    private static String citationText(String[] c, String format) {
        if ("HTML".equals(format))
            return "<html><head><style>h1 {font-size: 1.2em}</style></head><body class=\"citation\"><h1>" + c[3]
                    + "</h1><p>" + c[1] + ". " + c[2] + ".</p><p>" + c[4] + "</p><p>PMID: " + c[0] + "</p></body></html>\n";
        if ("Abstract".equals(format))
            return c[3] + "\n" + c[1] + ". " + c[2] + ".\n\n" + c[4] + "\n\nPMID: " + c[0] + "\n";
        if ("MEDLINE".equals(format))
            return "PMID- " + c[0] + "\nTI  - " + c[3] + "\nTA  - " + c[1] + "\nDP  - " + c[2] + "\nAB  - " + c[4] + "\n";
        if ("XML".equals(format))
            return "<PubmedArticle><PMID>" + c[0] + "</PMID><Journal>" + c[1] + "</Journal><Year>" + c[2]
                    + "</Year><ArticleTitle>" + c[3] + "</ArticleTitle><AbstractText>" + c[4] + "</AbstractText></PubmedArticle>\n";
        if ("ASN1".equals(format))
            return "Pubmed-entry ::= {\n  pmid " + c[0] + ",\n  title \"" + c[3] + "\",\n  journal \"" + c[1]
                    + "\",\n  year " + c[2] + ",\n  abstract \"" + c[4] + "\"\n}\n";
        return null;
    }

    // the key's notes by type^catcode^code^startLocation^length (test-only: read or seed them)
    public synchronized Map<String, JSONObject> getNotes(String key) {
        if (!notes.containsKey(key))
            notes.put(key, new LinkedHashMap<String, JSONObject>());
        return notes.get(key);
    }

    // syncdb/notes: a form post of notes (a JSON array of notes as Note.toNote reads them) and
    // deleted (a JSON array of Note ids, type^catcode^code^startLocation^length^...); the key's
    // notes take the sent ones and lose the deleted ones; the answer is OK and all of them
    private void syncNotes(HttpExchange ex, String key, List<Integer> cats) throws IOException {
        if (cats == null) {
            reply(ex, 200, REFUSAL.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Runnable during = duringNotesPost;
        duringNotesPost = null;
        if (during != null)
            during.run();
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        JSONArray all = new JSONArray();
        synchronized (this) {
            Map<String, JSONObject> held = getNotes(key);
            try {
                JSONArray deleted = new JSONArray(form.containsKey("deleted") ? form.get("deleted") : "[]");
                for (int i = 0; i < deleted.length(); i++) {
                    String[] f = deleted.getString(i).split("\\^", -1);
                    held.remove(f[0] + "^" + f[1] + "^" + f[2] + "^" + f[3] + "^" + f[4]);
                }
                JSONArray sent = new JSONArray(form.containsKey("notes") ? form.get("notes") : "[]");
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject n = sent.getJSONObject(i);
                    held.put(n.getString("type") + "^" + n.getInt("catcode") + "^" + n.getInt("code") + "^"
                            + n.getString("startLocation") + "^" + n.getInt("length"), n);
                }
            } catch (JSONException e) {
                reply(ex, 400, ("bad notes: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            for (JSONObject n : held.values())
                all.put(n);
        }
        reply(ex, 200, ("OK\n" + all).getBytes(StandardCharsets.UTF_8));
    }

    // the account's categories and versions; each links to its about record (pt abt) when it has one
    private String appInfo(List<Integer> cats) {
        StringBuilder sb = new StringBuilder("<html><body><h2>App info</h2><ul>");
        for (int c : cats) {
            String abt = null;
            SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(dbDir, c + ".db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try {
                android.database.Cursor cur = d.rawQuery("SELECT value FROM pt WHERE name='abt'", null);
                abt = cur.moveToFirst() ? cur.getString(0) : null;
                cur.close();
            } catch (android.database.sqlite.SQLiteException e) {
                // no properties: no about record
            } finally {
                d.close();
            }
            String name = abt == null ? names.get(c) : "<a href=\"app:" + c + ":" + abt + "\">" + names.get(c) + "</a>";
            sb.append("<li>").append(name).append(", version ").append(versions.get(c)).append("</li>");
        }
        return sb.append("</ul><p><a href=\"mailto:support@example.com\">support@example.com</a></p></body></html>").toString();
    }

    // a one-page PDF that shows its name
    static byte[] pdf(String name) {
        String text = "BT /F1 18 Tf 72 720 Td (" + name.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = sb.length();
        sb.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // with Content-Length, which the app's downloads divide by
    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static void page(HttpExchange ex, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        reply(ex, 200, ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // the |-separated fields of each line of a data file, comments and blank lines left out
    private static List<String[]> readLines(String name) throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                lines.add(line.trim().split("\\|"));
        }
        return lines;
    }

    // runs the file's statements (each ending with ; at the end of a line) into a new database
    private static void build(File sql, File db) throws IOException {
        String text = new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8);
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
        try {
            for (String statement : text.split(";[ \t]*\r?\n")) {
                if (!statement.trim().isEmpty())
                    d.execSQL(statement);
            }
        } finally {
            d.close();
        }
    }

    // each key's favourites, one line each ("catcode|code|toc|time|title|tags"), by record
    private final Map<String, Map<String, String>> favorites = new HashMap<String, Map<String, String>>();

    // test-only (and syncdb/favorites): the favourites kept for the key, by "catcode|code|toc"
    public Map<String, String> getFavorites(String key) {
        synchronized (favorites) {
            if (!favorites.containsKey(key))
                favorites.put(key, new LinkedHashMap<String, String>());
            return favorites.get(key);
        }
    }

    // syncdb/favorites, posted key, favs and removed (lines): keeps the sent favourites, drops the
    // removed ones and answers with all that the key has
    private void favorites(HttpExchange ex, String body) throws IOException {
        Map<String, String> f = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        if (!accounts.containsKey(f.get("key"))) {
            reply(ex, 200, REFUSAL.getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder sb = new StringBuilder("OK\n");
        synchronized (favorites) {
            Map<String, String> kept = getFavorites(f.get("key"));
            for (String line : f.getOrDefault("favs", "").split("\n"))
                if (!line.isEmpty())
                    kept.put(line.replaceAll("^([^|]*\\|[^|]*\\|[^|]*).*", "$1"), line);
            for (String line : f.getOrDefault("removed", "").split("\n"))
                kept.remove(line);
            for (String line : kept.values())
                sb.append(line).append('\n');
        }
        reply(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
