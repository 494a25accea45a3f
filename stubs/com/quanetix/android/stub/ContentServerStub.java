package com.quanetix.android.stub;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the content server, which can't be had here: a small HTTP server on 127.0.0.1
 * (a free port) answering the endpoints the app calls, computed from the request and the sample
 * data in stubs/data: accounts.txt (key|catCode,...), categories.txt (catCode|version|name),
 * categories/<catCode>.sql and resources.sql, built into SQLite databases at start. It issues no
 * customer keys: a key it doesn't know is refused. One handler per path prefix.
 */
public class ContentServerStub {
    public static final File DATA = new File("stubs/data");
    static final String REFUSAL = "ERROR\ninvalid customer key\n";
    static final String DATE = "2026-01-01";

    private HttpServer server;
    private File dbDir;
    private final Map<String, List<Integer>> accounts = new HashMap<String, List<Integer>>();
    private final Map<Integer, Integer> versions = Collections.synchronizedMap(new HashMap<Integer, Integer>());
    private final Map<Integer, String> names = new HashMap<Integer, String>();
    private final Set<Integer> failing = Collections.synchronizedSet(new HashSet<Integer>());
    private final List<String> requests = new CopyOnWriteArrayList<String>();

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
        }
        dbDir = Files.createTempDirectory("stub-dbs").toFile();
        File[] sqls = new File(DATA, "categories").listFiles();
        for (File sql : sqls)
            build(sql, new File(dbDir, sql.getName().replace(".sql", ".db")));
        build(new File(DATA, "resources.sql"), new File(dbDir, "resources.db"));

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

    // path and query of each request so far, in order
    public List<String> getRequests() {
        return requests;
    }

    // a handler that logs the request and finds the account of its key (key= or p=)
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
    // database by type, id and ver), syncdb/inappactions and syncdb/resources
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
                sb.append(profile ? "1|" + names.get(c) : "c|" + c + "|" + DATE + "|" + new File(dbDir, c + ".db").length());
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
        } else if (path.equals("/syncdb/inappactions") && cats != null) {
            // inappactions.txt's lines of this key, each with the catalog page of its product
            for (String[] f : readLines("inappactions.txt")) {
                if (f[0].equals(q.get("key")))
                    sb.append(f[1]).append('|').append(f[2]).append('|').append(f[3]).append('|').append(f[4]).append('|')
                            .append(getBaseUrl()).append("ubapp/inappcatalog?key=").append(f[0]).append("&product=").append(f[2]).append('\n');
            }
            reply(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/syncdb/resources") && cats != null) {
            reply(ex, 200, Files.readAllBytes(new File(dbDir, "resources.db").toPath()));
        } else {
            reply(ex, cats == null ? 403 : 404, "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    // with Content-Length, which the app's downloads divide by
    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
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
}
