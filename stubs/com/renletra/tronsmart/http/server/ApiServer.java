// Stands in for the vendor's API server (the hosts in http/BizInterface.kt): device models, FAQ
// pages, languages, latest app version, latest firmware with its file, OTA and link logs. Answers
// are computed from the data files beside this file; logs are appended under -Dapi.logs.
// Start: mvn -B -q compile exec:java -Dexec.mainClass=com.renletra.tronsmart.http.server.ApiServer [-Dapi.port=8080],
// then run the app with -Dapi.base=http://127.0.0.1:8080.
package com.renletra.tronsmart.http.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ApiServer {
    private final HttpServer server;
    private final File data = new File(System.getProperty("api.data", "stubs/com/renletra/tronsmart/http/server"));
    private final File logs = new File(System.getProperty("api.logs", "target/api-logs"));

    private ApiServer(int port) throws IOException {
        // Listens on the loopback address only, so unlike the vendor's hosts it answers nothing
        // but clients on this same machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    /** The value for -Dapi.base. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(Integer.getInteger("api.port", 8080));
        System.out.println("API stand-in on " + s.base() + " (run the app with -Dapi.base=" + s.base() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/api/DeviceInfo/Model/All")) {
                List<Object> list = new ArrayList<>();
                for (String[] r : rows("devices.tsv")) list.add(map("model", r[0], "name", r[1]));
                ok(ex, list);
            } else if (path.equals("/api/v1/FAQ")) {
                faq(ex, q);
            } else if (path.equals("/api/Languages/all")) {
                List<Object> list = new ArrayList<>();
                for (String[] r : rows("languages.tsv"))
                    list.add(map("id", list.size() + 1, "languageCode", r[0], "name", r[1], "nativeName", r[2],
                            "enName", r[3], "culture", r[4], "state", "1"));
                ok(ex, list);
            } else if (path.equals("/api/versions/last")) {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(new File(data, "app.properties"))) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                ok(ex, map("number", Integer.parseInt(p.getProperty("number")), "version", p.getProperty("version"),
                        "forcedUpdate", Boolean.parseBoolean(p.getProperty("forcedUpdate")),
                        "appType", p.getProperty("appType"), "updateContent", p.getProperty("updateContent")));
            } else if (path.equals("/api/firmware/last")) {
                firmware(ex, q.get("secretId"));
            } else if (path.startsWith("/firmware/") && !path.contains("..")) {
                File f = new File(data, path.substring(1));
                if (!f.isFile()) {
                    send(ex, 404, fail("no such file"));
                    return;
                }
                byte[] b = Files.readAllBytes(f.toPath());
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(ex, 200, b);
            } else if (path.equals("/api/OTALog") || path.equals("/api/LinkLog")) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                JsonElement e = new Gson().fromJson(body, JsonElement.class);
                if (e == null || !e.isJsonObject()) {
                    send(ex, 400, fail("body must be a JSON object"));
                    return;
                }
                logs.mkdirs();
                try (Writer w = new FileWriter(new File(logs, path.substring(5) + ".log"), true)) {
                    w.write(e + "\n");
                }
                ok(ex, null);
            } else {
                send(ex, 404, fail("unknown address " + path));
            }
        } catch (Exception e) {
            send(ex, 500, fail(e.toString()));
        }
    }

    /** FAQ entries of one model and language, page (from 1) of limit entries, with the total. */
    private void faq(HttpExchange ex, Map<String, String> q) throws IOException {
        List<Object> all = new ArrayList<>();
        for (String[] r : rows("faq.tsv"))
            if (r[0].equals(q.get("DeviceModel")) && r[1].equals(q.get("LanguageCode")))
                all.add(map("question", r[2], "answer", r[3]));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        int from = Math.min(Math.max(page - 1, 0) * limit, all.size());
        ok(ex, map("data", all.subList(from, Math.min(from + limit, all.size())), "total", all.size()));
    }

    /** The latest firmware of a product id, with size, MD5 and a download address of this server. */
    private void firmware(HttpExchange ex, String secretId) throws Exception {
        for (String[] r : rows("firmware.tsv")) {
            if (!r[0].equals(secretId)) continue;
            byte[] b = Files.readAllBytes(new File(data, "firmware/" + r[2]).toPath());
            StringBuilder md5 = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) md5.append(String.format("%02x", x));
            String host = ex.getRequestHeaders().getFirst("Host");
            ok(ex, map("version", r[1], "updateContent", r[3], "md5", md5.toString(),
                    "downloadUrl", "http://" + host + "/firmware/" + r[2], "forcedUpdate", false,
                    "packageSize", String.format("%.1fK", b.length / 1024.0)));
            return;
        }
        send(ex, 200, fail("no firmware for " + secretId));
    }

    /** The tab-separated rows of a data file, without its # comment lines. */
    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t"));
        return rows;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    private static void ok(HttpExchange ex, Object data) throws IOException {
        send(ex, 200, new Gson().toJson(map("isSuccess", true, "msg", "", "data", data)).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] fail(String msg) {
        return new Gson().toJson(map("isSuccess", false, "msg", msg)).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        if (!ex.getResponseHeaders().containsKey("Content-Type"))
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
